// Stand-in for the host platform's job output supertype.
package kd.bos.algo.output;

public interface Output {
}

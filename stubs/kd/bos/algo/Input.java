// Stand-in for the host platform's job input marker.
package kd.bos.algo;

public interface Input {
}

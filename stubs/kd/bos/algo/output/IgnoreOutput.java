// Stand-in for the host platform's output that discards a job's rows.
package kd.bos.algo.output;

public class IgnoreOutput implements Output {
    public IgnoreOutput() {
    }
}

// Stand-in for the host platform's AlgoX job engine entry point (runs jobs in this process).
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new LocalJobSession(name);
    }
}

// Stand-in for the host platform's logger interface (the members called).
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String pattern, Object... args);

    void info(String msg, Throwable t);

    void error(String msg);

    void error(String pattern, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}

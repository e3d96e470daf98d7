// Stand-in for the host platform's log factory: every logger writes to standard error.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {
    public static Log getLog(Class<?> c) {
        return new StdErrLog(c.getSimpleName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        public void info(String msg) {
            write("INFO", msg, null, null);
        }

        public void info(String pattern, Object... args) {
            write("INFO", pattern, args, null);
        }

        public void info(String msg, Throwable t) {
            write("INFO", msg, null, t);
        }

        public void error(String msg) {
            write("ERROR", msg, null, null);
        }

        public void error(String pattern, Object... args) {
            write("ERROR", pattern, args, null);
        }

        public void error(String msg, Throwable t) {
            write("ERROR", msg, null, t);
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), null, t);
        }

        /** Fills "{}" placeholders in order; a given or left-over Throwable is printed with its stack trace. */
        private void write(String level, String pattern, Object[] args, Throwable thrown) {
            StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
            String p = String.valueOf(pattern);
            int n = 0;
            int from = 0;
            int at;
            while (args != null && n < args.length && (at = p.indexOf("{}", from)) >= 0) {
                Object a = args[n++];
                sb.append(p, from, at).append(a instanceof Object[] ? Arrays.deepToString((Object[]) a) : a);
                from = at + 2;
            }
            sb.append(p.substring(from));
            Throwable t = thrown == null && args != null && n < args.length && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : thrown;
            synchronized (System.err) {
                System.err.println(sb);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }
    }
}

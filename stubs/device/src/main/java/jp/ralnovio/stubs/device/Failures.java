/*
 * Device stand-in: prints the first lines of an app's exception (and of its causes), so that a crash
 * shows where it happened without flooding the screen output.
 */
package jp.ralnovio.stubs.device;

import java.io.PrintStream;

final class Failures {

    private Failures() {
    }

    static void print(Throwable t, int lines) {
        print(System.out, t, lines);
    }

    static void print(PrintStream out, Throwable t, int lines) {
        String prefix = "    ";
        int depth = 0;
        while (t != null && depth < 5) {
            out.println(prefix + (depth == 0 ? "" : "Caused by: ") + t);
            StackTraceElement[] trace = t.getStackTrace();
            int n = Math.min(lines, trace.length);
            for (int i = 0; i < n; i++) {
                out.println(prefix + "    at " + trace[i]);
            }
            if (trace.length > n) {
                out.println(prefix + "    ... " + (trace.length - n) + " more");
            }
            t = t.getCause() == t ? null : t.getCause();
            depth++;
            lines = Math.max(4, lines / 2);
        }
        out.flush();
    }
}

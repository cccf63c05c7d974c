package cft.isd.tools.logging;

import java.io.PrintStream;
import java.util.Locale;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
 * Standard output and error of the process. After {@link #redirect()} every text printed to
 * System.out or System.err goes to the log, while raw bytes written to System.out (the framed
 * replies of the messaging host) still reach the real standard output.
 */
public class SystemIO {

    private static final Logger logger = Logger.getLogger("SystemIO");
    private static final PrintStream realOut = System.out;
    private static boolean redirected = false;

    static {
        logger.setAdditivity(false);
        logger.addAppender(new NullAppender());
    }

    private SystemIO() {
    }

    public static synchronized void addAppender(Appender appender) {
        if (logger.getAppender(appender.getName()) == null) {
            logger.addAppender(appender);
        }
    }

    public static synchronized void redirect() {
        if (!redirected) {
            System.setOut(new LogPrintStream(realOut, Level.INFO));
            System.setErr(new LogPrintStream(null, Level.ERROR));
            redirected = true;
        }
    }

    /**
     * The program's own messages for standard output and error.
     */
    public static class STD {

        public static void out(String msg) {
            System.out.println(msg);
        }

        public static void err(String msg) {
            System.err.println(msg);
        }
    }

    /**
     * Text goes to the log line by line; bytes go to the stream given, or to the log when none.
     */
    private static class LogPrintStream extends PrintStream {

        private final Level level;
        private final PrintStream bytes;
        private final StringBuilder line = new StringBuilder();

        LogPrintStream(PrintStream bytes, Level level) {
            super(bytes == null ? System.err : bytes, true);
            this.level = level;
            this.bytes = bytes;
        }

        private synchronized void text(String s) {
            for (char c : s.toCharArray()) {
                if (c == '\n') {
                    logger.log(level, line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append(c);
                }
            }
        }

        @Override
        public void write(int b) {
            if (bytes != null) {
                bytes.write(b);
            } else {
                text(String.valueOf((char) b));
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            if (bytes != null) {
                bytes.write(buf, off, len);
            } else {
                text(new String(buf, off, len));
            }
        }

        @Override
        public void print(String s) {
            text(String.valueOf(s));
        }

        @Override
        public void print(Object obj) {
            print(String.valueOf(obj));
        }

        @Override
        public void print(char[] s) {
            print(new String(s));
        }

        @Override
        public void print(char c) {
            print(String.valueOf(c));
        }

        @Override
        public void print(boolean b) {
            print(String.valueOf(b));
        }

        @Override
        public void print(int i) {
            print(String.valueOf(i));
        }

        @Override
        public void print(long l) {
            print(String.valueOf(l));
        }

        @Override
        public void print(float f) {
            print(String.valueOf(f));
        }

        @Override
        public void print(double d) {
            print(String.valueOf(d));
        }

        @Override
        public void println() {
            print("\n");
        }

        @Override
        public void println(String s) {
            print(s + "\n");
        }

        @Override
        public void println(Object x) {
            println(String.valueOf(x));
        }

        @Override
        public void println(char[] x) {
            println(new String(x));
        }

        @Override
        public void println(char x) {
            println(String.valueOf(x));
        }

        @Override
        public void println(boolean x) {
            println(String.valueOf(x));
        }

        @Override
        public void println(int x) {
            println(String.valueOf(x));
        }

        @Override
        public void println(long x) {
            println(String.valueOf(x));
        }

        @Override
        public void println(float x) {
            println(String.valueOf(x));
        }

        @Override
        public void println(double x) {
            println(String.valueOf(x));
        }

        @Override
        public PrintStream format(Locale l, String format, Object... args) {
            print(String.format(l, format, args));
            return this;
        }

        @Override
        public PrintStream format(String format, Object... args) {
            print(String.format(format, args));
            return this;
        }

        @Override
        public PrintStream append(CharSequence csq, int start, int end) {
            print(String.valueOf(csq == null ? "null" : csq.subSequence(start, end)));
            return this;
        }
    }
}

// Stand-in for the host platform's LogFactory: writes to standard error when the system property kd.log is true.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable throwable) {
                write("ERROR", message + " " + throwable);
            }

            @Override
            public void error(Throwable throwable) {
                write("ERROR", String.valueOf(throwable));
            }

            private void write(String level, String message, Object... args) {
                if (Boolean.getBoolean("kd.log")) {
                    for (Object arg : args) {
                        message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    System.err.println(level + " " + type.getSimpleName() + " " + message);
                }
            }
        };
    }
}

// Stand-in for the host platform's type: hands out loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each logger wraps a java.util.logging Logger named after the owner class; info and warn fill
 * each "{}" in turn, and arguments beyond the placeholders are dropped.
 */
public class LogFactory {
    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                logger.log(Level.INFO, () -> format(message, args));
            }

            @Override
            public void warn(String message, Object... args) {
                logger.log(Level.WARNING, () -> format(message, args));
            }

            @Override
            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }
        };
    }

    /** The message with each "{}" replaced by the next argument. */
    private static String format(String message, Object... args) {
        String text = message;
        for (Object arg : args) {
            text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        return text;
    }
}

// Stand-in for the host platform's type: the text of an exception.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    /** The exception's stack trace as text. */
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}

package kd.fi.cas.util;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 分段显示：the text in groups of the length, joined by the separator ("6222020012", 4, " " gives
     * "6222 0200 12"); an empty text gives "".
     */
    public static String splitString(String text, int length, String separator) {
        // Null gives ""; empty text skips the loop and also gives "".
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // length must be positive: zero never advances i, and a negative length makes append
        // throw.
        for (int i = 0; i < text.length(); i += length) {
            if (i > 0) {
                result.append(separator);
            }
            // The last group takes the remainder, e.g. 10 characters by 4 end in a group of 2.
            result.append(text, i, Math.min(text.length(), i + length));
        }
        return result.toString();
    }

    /**
     * 非空字符串：not null and not empty.
     */
    public static boolean isNotEmpty(String text) {
        // Unlike EmptyUtil, whitespace-only text counts as not empty.
        return text != null && !text.isEmpty();
    }
}

// Stand-in for the host platform's type: string helpers, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(value);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String join(Object[] values, String separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }
}

// Stand-in for the host platform's type: the comparison operators of a QFilter.
package kd.bos.orm.query;

/**
 * The host's QCP names more operators than these three, such as like and the orderings.
 */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
}

// Stand-in for the host platform's type: the kinds of value format.
package kd.bos.entity.format;

public enum FormatTypes {
    Currency
}

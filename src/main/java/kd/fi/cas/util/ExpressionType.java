/*
 * Expression kinds an entity field tree option can carry; only Condition exists.
 */
package kd.fi.cas.util;

/**
 * 表达式类型
 */
public enum ExpressionType {
    Condition
}

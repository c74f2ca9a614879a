/*
 * Holds shared numeric constants.
 */
package kd.fi.cas.consts;

import java.math.BigDecimal;

/**
 * 常量
 */
public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}

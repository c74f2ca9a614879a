package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 折算工具
 */
public class QuotationHelper {

    /**
     * 折算金额：amount × rate under direct quotation ("0"), amount ÷ rate under indirect ("1"), rounded half up to the
     * scale; an empty amount or rate counts as zero, and a division by zero gives zero.
     */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal rate, String quotation, int scale) {
        BigDecimal amt = amount == null ? BigDecimal.ZERO : amount;
        BigDecimal exrate = rate == null ? BigDecimal.ZERO : rate;
        if ("1".equals(quotation)) {
            // Indirect: e.g. 100 ÷ 7 at scale 2 gives 14.29. A zero or missing rate gives zero at
            // the scale instead of an ArithmeticException.
            return exrate.signum() == 0 ? BigDecimal.ZERO.setScale(scale) : amt.divide(exrate, scale, RoundingMode.HALF_UP);
        }
        // Direct, and any other quotation value: e.g. 100 × 7.1234 at scale 2 gives 712.34.
        return amt.multiply(exrate).setScale(scale, RoundingMode.HALF_UP);
    }
}

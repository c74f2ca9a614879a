package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.fi.cas.util.EmptyUtil;

/**
 * 代发单金额加密：an amount is kept as text that does not show it (Base64 of its plain digits).
 */
public class AgentPayBillHelper {

    public static String encodeAmount(BigDecimal amount) {
        // toPlainString keeps the scale and never uses an exponent: 1E+3 is encoded as "1000", and
        // 12.50 stays "12.50".
        return amount == null ? null : Base64.getEncoder().encodeToString(amount.toPlainString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 解密金额; a blank text gives null.
     */
    public static BigDecimal decodeAmount(String text) {
        if (EmptyUtil.isEmpty(text)) {
            return null;
        }
        // Text that is not Base64 or not a number throws. A round trip through encodeAmount gives
        // back the same value and scale.
        return new BigDecimal(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
    }
}

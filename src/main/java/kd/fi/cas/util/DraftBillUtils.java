/*
 * Tells whether an rptype value marks a receivable bill; null gives false.
 */
package kd.fi.cas.util;

/**
 * 票据工具
 */
public class DraftBillUtils {

    /**
     * 是否应收票据
     */
    public static boolean isReceiveBill(String rptype) {
        return "receivebill".equals(rptype);
    }
}

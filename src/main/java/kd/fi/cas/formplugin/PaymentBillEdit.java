package kd.fi.cas.formplugin;

import java.math.BigDecimal;

import kd.bos.orm.query.QFilter;

/**
 * 付款单编辑
 */
public class PaymentBillEdit {

    /**
     * 信用证过滤：credits of the org, issuing bank and currency with an amount of at least the pay amount, the payee
     * as beneficiary.
     */
    public static QFilter lcBizF7Filter(Long orgId, Long bankId, Long currencyId, BigDecimal amount, String payeeType, String payeeName) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("bank", "=", bankId));
        filter.and(new QFilter("currency", "=", currencyId));
        // A null amount compares against zero, so any credit amount of at least zero passes.
        filter.and(new QFilter("amount", ">=", amount == null ? BigDecimal.ZERO : amount));
        // The name is matched exactly.
        filter.and(new QFilter("beneficiary", "=", payeeName));
        return filter;
    }
}

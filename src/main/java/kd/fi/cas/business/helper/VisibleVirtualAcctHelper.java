package kd.fi.cas.business.helper;

import kd.bos.orm.query.QFilter;

/**
 * 虚拟账户可见性
 */
public class VisibleVirtualAcctHelper {

    /**
     * 排除虚拟账户
     */
    public static QFilter notVirtualAcctQf() {
        // isvirtual is compared as the text "0", not as a boolean.
        return new QFilter("isvirtual", "=", "0");
    }

    /**
     * 虚拟账户可见性过滤（新）：virtual accounts are not listed.
     */
    public static QFilter virtualAcctQfNew() {
        return virtualOrNotAcctQf(Boolean.FALSE);
    }

    /**
     * 虚拟账户是否可见：with true, virtual accounts and others; else only the others.
     */
    public static QFilter virtualOrNotAcctQf(Boolean virtual) {
        // Only Boolean.TRUE shows virtual accounts, as both values "0" and "1". False and null
        // both exclude them.
        return Boolean.TRUE.equals(virtual) ? new QFilter("isvirtual", "in", new String[]{"0", "1"}) : notVirtualAcctQf();
    }
}

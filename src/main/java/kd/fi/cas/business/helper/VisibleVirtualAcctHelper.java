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
        return new QFilter("isvirtual", "=", "0");
    }
}

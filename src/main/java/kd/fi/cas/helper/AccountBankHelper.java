package kd.fi.cas.helper;

import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 银行账户工具
 */
public class AccountBankHelper {

    /**
     * 按组织过滤账户：the accounts of the orgs.
     */
    public static QFilter getAccountBankFilterByOrg(Set<Long> orgIds) {
        return new QFilter("org", "in", orgIds);
    }
}

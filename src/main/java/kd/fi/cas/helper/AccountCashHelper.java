/*
 * Builds QFilter conditions for cash accounts by org and picks a default account. The usable
 * filters require closestatus 0, enable 1 and status C in addition to the org condition.
 * getAccountFilter keeps only the org condition, so closed accounts are included.
 */
package kd.fi.cas.helper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 现金账户工具
 */
public class AccountCashHelper {

    /**
     * 可用现金账户：the open, enabled, approved accounts of the org.
     */
    public static QFilter[] getUsableAccountFilter(Long orgId) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("closestatus", "=", "0"),
                new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")};
    }

    /**
     * 组织的现金账户，关闭的也在内
     */
    public static QFilter[] getAccountFilter(List<Long> orgIds) {
        return new QFilter[]{new QFilter("org", "in", orgIds)};
    }

    /**
     * 组织的可用现金账户：open, enabled and approved.
     */
    public static QFilter[] getUsableAccountFilter(List<Long> orgIds) {
        return new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("closestatus", "=", "0"),
                new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")};
    }

    /**
     * 默认现金账户：the usable account of the org with the lowest number, or null.
     */
    public static DynamicObject getDefaultAccountcash(Long orgId, String type) {
        // Loads id, number and name of the usable accounts and takes the smallest number in string
        // order, with null numbers last. For example, numbers 010 and 9 give 010. With no account
        // it returns null.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("cas_accountcash", "id,number,name", getUsableAccountFilter(orgId));
        return Stream.of(accounts).min(Comparator.comparing((DynamicObject account) -> account.getString("number"),
                Comparator.nullsLast(Comparator.naturalOrder()))).orElse(null);
    }
}

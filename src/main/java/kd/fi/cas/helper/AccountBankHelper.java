/*
 * Builds QFilter conditions for choosing bank accounts by org, use right, status and currency, and
 * answers small account questions by loading the account. Use rights come from
 * getUseableAccountPks, a direct SQL read of t_bd_accountbanks_u on the sys route. The use-right
 * filters turn that id list into an id in condition, and the usable variants add a status
 * condition on top. Filters that do not involve use rights only build conditions and run no query.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行账户工具
 */
public class AccountBankHelper {

    /**
     * 可用账户状态
     */
    private static final String[] USABLE_STATUS = new String[]{"normal", "freeze", "closing", "changing"};

    /**
     * 按组织过滤账户：the accounts of the orgs.
     */
    public static QFilter getAccountBankFilterByOrg(Collection<Long> orgIds) {
        return new QFilter("org", "in", orgIds);
    }

    /**
     * 使用权分配给组织的账户
     */
    public static QFilter getUseAuthAccountBankFilterByOrg(List<Long> orgIds) {
        // Queries the use table when the filter is built, so the id list is fixed at that moment.
        // An empty org list yields an id in condition over an empty list.
        return new QFilter("id", "in", getUseableAccountPks(orgIds));
    }

    /**
     * 按组织过滤账户：the accounts of the org.
     */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("org", "=", orgId);
    }

    /**
     * 组织可用的账户：used by the org and not closed.
     */
    public static QFilter[] getUsableAccountFilter(Long orgId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        // Requires the use right and any status except closed. getUsableAccountFilter_new instead
        // allows only the listed usable statuses.
        return new QFilter[]{new QFilter("id", "in", getUseableAccountPks(orgIds)), new QFilter("acctstatus", "!=", "closed")};
    }

    /**
     * 账号掩码显示：the first and last four kept, "*" between.
     */
    public static String getBankNumberEncryptDisplay(String number) {
        // Null and numbers of eight characters or fewer come back unmasked, so the four characters
        // kept at each end never overlap. For example, 1234567890123456 becomes 1234********3456.
        if (number == null || number.length() <= 8) {
            return number;
        }
        StringBuilder masked = new StringBuilder(number.substring(0, 4));
        // Adds one star per hidden character, so the masked text keeps the original length.
        for (int i = 4; i < number.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(number.substring(number.length() - 4)).toString();
    }

    /**
     * 正常状态的账户
     */
    public static QFilter getUsableFilter() {
        return new QFilter("acctstatus", "=", "normal");
    }

    /**
     * 账户是否含该币种; an empty currency is not held.
     */
    public static boolean isAcctBankContainCurrency(String entityName, Object accountId, DynamicObject currency) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, entityName, "id,currency");
        // Returns false when the currency is null or loadSingle gives null. Otherwise it returns
        // true if any currency row's fbasedataid_id equals the currency's primary key.
        return currency != null && account != null && account.getDynamicObjectCollection("currency").stream()
                .anyMatch(row -> currency.getPkValue().equals(row.get("fbasedataid_id")));
    }

    /**
     * 账户的币种
     */
    public static Set<Long> getCurrencyPks(Long accountId) {
        // Loads the account from bd_accountbanks with only id and currency, and the set holds each
        // currency id once.
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountbanks", "id,currency");
        Set<Long> currencies = new HashSet<>();
        account.getDynamicObjectCollection("currency").forEach(row -> currencies.add(row.getLong("fbasedataid_id")));
        return currencies;
    }

    /**
     * 组织可使用的账户：the accounts the orgs use (t_bd_accountbanks_u).
     */
    public static List<Long> getUseableAccountPks(Collection<Long> orgIds) {
        List<Long> accountIds = new ArrayList<>();
        // An empty org list returns an empty list without a query, since an empty in () clause is
        // not valid SQL.
        if (orgIds.isEmpty()) {
            return accountIds;
        }
        // Builds one ? placeholder per org, for example (?,?,?) for three orgs, and binds the ids
        // as parameters. An account used by several of the orgs is returned once per matching org.
        StringJoiner marks = new StringJoiner(",", "(", ")");
        orgIds.forEach(orgId -> marks.add("?"));
        return DB.query(new DBRoute("sys"), "select fdataid from t_bd_accountbanks_u where fuseorgid in " + marks,
                orgIds.toArray(), resultSet -> {
                    while (resultSet.next()) {
                        accountIds.add(resultSet.getLong("fdataid"));
                    }
                    return accountIds;
                });
    }

    /**
     * 组织可用的账户：used by the org, in a usable status.
     */
    public static QFilter[] getUsableAccountFilter_new(Long orgId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        return new QFilter[]{new QFilter("id", "in", getUseableAccountPks(orgIds)), getUsableFilter_new()};
    }

    /**
     * 可用状态的账户 (a new filter on each call)
     */
    public static QFilter getUsableFilter_new() {
        return new QFilter("acctstatus", "in", USABLE_STATUS);
    }

    /**
     * 含该币种的账户
     */
    public static QFilter getCurrencyFilter(DynamicObject currency) {
        return new QFilter("currency.fbasedataid.id", "=", currency.getPkValue());
    }

    /**
     * 组织的默认付款账户：a usable account of the org marked default for payment, or null.
     */
    public static DynamicObject getDefaultPayAccount(Long orgId) {
        QFilter[] filters = getUsableAccountFilter_new(orgId);
        // Reuses the use-right and status filters and adds isdefaultpay. If several accounts
        // match, the first one loaded is returned.
        QFilter[] withDefault = new QFilter[]{filters[0], filters[1], new QFilter("isdefaultpay", "=", true)};
        DynamicObject[] accounts = BusinessDataServiceHelper.load("am_accountbank", "id,number,name,bank,openorg", withDefault);
        return accounts.length == 0 ? null : accounts[0];
    }
}

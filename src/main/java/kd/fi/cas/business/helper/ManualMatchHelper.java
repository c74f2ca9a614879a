/*
 * Supports manual matching in two phases around a list operation. Before the operation,
 * verifySameOrg cancels it when the selected bills span more than one org. After it succeeds,
 * bizBillMatchDetail reloads the bills with the given fields and, if any non-org field differs,
 * asks for confirmation and stops; confirmBizBillMatchDetail is the path that opens the form after
 * confirmation. showMatchForm finds the unlinked bank flows of the bills' orgs, accounts and
 * currencies and opens the match form modally with both id lists. getUnMatchAmtMap stands apart
 * and picks each bill's unmatched amount for the receipt or payment side.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 人工匹配：bills matched by hand with the bank flows (bei_transdetail_cas) not yet linked to a bill.
 */
public class ManualMatchHelper {

    /**
     * Form opened by showMatchForm.
     */
    private static final String MATCH_FORM = "cas_manualmatch";

    /**
     * 所选单据须属同一组织, else an error and the operation is cancelled.
     */
    public static void verifySameOrg(ListSelectedRowCollection rows, String entityName, IFormView view, BeforeDoOperationEventArgs args) {
        // Only the org is loaded; values() reduces references to primary keys, so orgs A, A, B
        // give {A, B} of size 2 and the operation is cancelled.
        if (values(load(rows, entityName, "org"), "org").size() > 1) {
            view.showErrorNotification(ResManager.loadKDString("请选择同一组织的单据进行人工匹配。", "ManualMatchHelper_0", "fi-cas-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 打开人工匹配：after the operation succeeded, the match form opens with the bills and the unmatched flows of
     * their org, accounts and currencies (the fields); when the bills' accounts or currencies differ, the user is
     * asked first ("CONFIRM_MANUALMATCH" to the plug-in).
     */
    public static void bizBillMatchDetail(IFormView view, AfterDoOperationEventArgs args, ListSelectedRowCollection rows,
            AbstractFormPlugin plugin, String entityName, String fields) {
        // If the operation failed, nothing is loaded or shown.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        DynamicObject[] bills = load(rows, entityName, fields);
        // fields is a comma-separated list such as "org,accountbank,currency"; org is skipped here
        // because verifySameOrg is where differing orgs are rejected.
        for (String field : fields.split(",")) {
            if (!"org".equals(field) && values(bills, field).size() > 1) {
                // The answer goes to the plug-in under the callback id "CONFIRM_MANUALMATCH"; the
                // form is not opened on this path.
                view.showConfirm(ResManager.loadKDString("所选单据的账户或币种不同，是否继续人工匹配？", "ManualMatchHelper_1", "fi-cas-formplugin"),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_MANUALMATCH", plugin));
                // Returns at the first differing field, so the user sees one prompt even if both
                // account and currency differ.
                return;
            }
        }
        showMatchForm(view, bills, entityName, fields);
    }

    /**
     * 确认后打开人工匹配, for the bills selected in the list.
     */
    public static void confirmBizBillMatchDetail(IFormView view, String fields) {
        // The selection is read again from the list control "billlistap" because the confirm path
        // has no rows passed in; the entity also comes from that list.
        BillList billList = view.getControl("billlistap");
        String entityName = billList.getEntityId();
        showMatchForm(view, load(billList.getSelectedRows(), entityName, fields), entityName, fields);
    }

    private static void showMatchForm(IFormView view, DynamicObject[] bills, String entityName, String fields) {
        Set<Object> accounts = new LinkedHashSet<>();
        Set<Object> currencies = new LinkedHashSet<>();
        for (String field : fields.split(",")) {
            // Fields are sorted by substring: a name containing "account" is checked first, and a
            // field with neither word, such as org, goes into neither set.
            if (field.contains("account")) {
                accounts.addAll(values(bills, field));
            } else if (field.contains("currency")) {
                currencies.addAll(values(bills, field));
            }
        }
        List<Object> billIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        List<Object> detailIds = new ArrayList<>();
        // Only flows with sourcebillid 0, which are not linked to any bill, are loaded, and only
        // their ids are read.
        for (DynamicObject flow : BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{
                new QFilter("org", "in", values(bills, "org")), new QFilter("accountbank", "in", accounts),
                new QFilter("currency", "in", currencies), new QFilter("sourcebillid", "=", 0L)})) {
            detailIds.add(flow.getPkValue());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MATCH_FORM);
        // The match form receives the entity plus the bill ids and flow ids as custom parameters,
        // and it reloads the records itself.
        parameter.setCustomParam("entity", entityName);
        parameter.setCustomParam("billIds", billIds);
        parameter.setCustomParam("detailIds", detailIds);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    private static DynamicObject[] load(ListSelectedRowCollection rows, String entityName, String fields) {
        // "id," is put in front of the fields so every loaded bill carries its primary key; the
        // filter is the selected primary keys.
        return BusinessDataServiceHelper.load(entityName, "id," + fields, new QFilter[]{new QFilter("id", "in", rows.getPrimaryKeyValues())});
    }

    /**
     * Reference values become their primary keys, so the same org loaded twice counts once; a null
     * value is kept as its own entry; LinkedHashSet keeps first-seen order.
     */
    private static Set<Object> values(DynamicObject[] bills, String field) {
        Set<Object> values = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            Object value = bill.get(field);
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return values;
    }

    /**
     * 业务单据未匹配金额：bill id text → that side's unmatched amount (receipts: receipt bills and an exchange's buying
     * side; payments: pay and agent pay bills and an exchange's selling side; transfer and handle bills both), else 0.
     * byEntry keys the amounts by "bill id,entry id".
     */
    public static Map<String, BigDecimal> getUnMatchAmtMap(DynamicObjectCollection bills, String bizBillKey, boolean rec, String field,
                                                           boolean byEntry) {
        // The entity name is the text after the first five characters of bizBillKey.
        String entity = bizBillKey.substring(5);
        List<String> both = Arrays.asList("fca_transupbill", "fca_transdownbill", "ifm_transhandlebill");
        // Transfer-up, transfer-down, handle and exchange bills count on both sides; receipt bills
        // count only when rec is true; pay and agent pay bills count only when rec is false. For
        // example, cas_paybill with rec true gives 0 for every bill.
        boolean side = both.contains(entity) || "cas_exchangebill".equals(entity)
                || (rec ? "cas_recbill".equals(entity) : Arrays.asList("cas_paybill", "cas_agentpaybill").contains(entity));
        // Exchange bills keep two amounts: buyunmatchamt for receipts and sellunmatchamt for
        // payments; every other entity uses the given field.
        String amountField = "cas_exchangebill".equals(entity) ? (rec ? "buyunmatchamt" : "sellunmatchamt") : field;
        Map<String, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject bill : bills) {
            // With byEntry, bill 100 entry 200 gives the key "100,200". Without it, several entry
            // rows of one bill share the key "100", and the last row's amount wins.
            String key = byEntry ? bill.getString("id") + "," + bill.getString("entry.id") : bill.getString("id");
            amounts.put(key, side ? bill.getBigDecimal(amountField) : BigDecimal.ZERO);
        }
        return amounts;
    }
}

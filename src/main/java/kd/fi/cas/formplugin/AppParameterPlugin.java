/*
 * Form plugin for an application parameter form. It keeps the cs104 date dropdown in step with the
 * cs105 booking mode, checks cs105 changes against existing journals, and completes cs1046. After
 * data binding, and after each accepted cs105 change, the cs104 items are rebuilt from the model's
 * cs105 value. A cs105 change is first tested against bank and cash journals of the parent view's
 * organization from the current period onward. On a conflict the old value is written back while
 * the cancelPropChanged flag is set, and a tip is shown on the parent view.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public class AppParameterPlugin extends AbstractFormPlugin {

    /**
     * True only while this plugin writes the old cs105 value back, so the propertyChanged event
     * raised by that write returns early instead of running the check again.
     */
    private boolean cancelPropChanged = false;
    private static final Log log = LogFactory.getLog(AppParameterPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Builds the dropdown once for the loaded cs105 value, because propertyChanged only
        // rebuilds it when cs105 is changed later.
        setJournalDateSettingComboList();
        log.info("======afterBindData.");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        log.info("======propertyChanged.getName:{}.", e.getProperty().getName());
        // Re-entrancy guard: a restore done by this handler comes back through here and must not
        // be checked or acted on.
        if (cancelPropChanged) {
            return;
        }
        // Only the first change-set entry is read, so the handler treats each change as a single
        // value change.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        String key = e.getProperty().getName();
        if ("cs105".equals(key)) {
            // By this point the model already holds the new cs105 value. The is*BillBook helpers
            // read that new mode, while oldValue carries the previous one.
            String conflictMessage = checkBookModeParameter(oldValue);
            if (StringUtils.isNotEmpty(conflictMessage)) {
                cancelPropChanged = true;
                // Writes the previous mode back, so a rejected change leaves cs105 unchanged and
                // the dropdown is not rebuilt.
                this.getModel().setValue("cs105", oldValue);
                cancelPropChanged = false;
                IFormView parentView = getView().getParentView();
                parentView.showTipNotification(conflictMessage);
                // Sends the parent view's pending actions, including the tip queued on it just
                // above, along with this view's response.
                getView().sendFormAction(parentView);
                return;
            }

            // Reached only when the check returned null or an empty string, so the new mode is
            // kept and its date options are applied.
            setJournalDateSettingComboList();
        } else if ("cs1046".equals(key)) {
            //勾选 DIFF 而未勾选 FEE 时，自动勾上 FEE
            String cs1046 = (String) newValue;
            if (StringUtils.isNotBlank(cs1046)
                    && cs1046.contains(SysParamCs1046Enum.DIFF.getValue())
                    && !cs1046.contains(SysParamCs1046Enum.FEE.getValue())) {
                // Example: a value holding DIFF's code but not FEE's becomes the same codes
                // followed by FEE's code and then a trailing comma. The comma comes from the empty
                // element appended next.
                String[] values = cs1046.split(",");
                List<String> valueList = new ArrayList<>(Arrays.asList(values));
                valueList.add(SysParamCs1046Enum.FEE.getValue());
                valueList.add("");
                // The write is wrapped in beginInit/endInit, and the field is then refreshed on
                // screen with updateView.
                this.getModel().beginInit();
                this.getModel().setValue("cs1046", StringUtils.join(valueList.toArray(new String[0]), ","));
                this.getModel().endInit();
                this.getView().updateView("cs1046");
            }
        }
    }

    /**
     * 按登账模式重新设置cs104日记账日期的下拉项
     */
    private void setJournalDateSettingComboList() {
        ComboEdit cs104Edit = this.getControl("cs104");
        List<ComboItem> items = new ArrayList<>();
        // Mode "0" offers two date options, values "1" and "2". Every other mode, including a null
        // cs105, offers three, with "3" inserted between them.
        if (isBizBillBook()) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按业务日期",
                    "AppParameterPlugin_0", "fi-cas-formplugin", new Object[0])), "1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按系统日期",
                    "AppParameterPlugin_1", "fi-cas-formplugin", new Object[0])), "2"));
        } else {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按业务日期",
                    "AppParameterPlugin_0", "fi-cas-formplugin", new Object[0])), "1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按记账日期",
                    "AppParameterPlugin_2", "fi-cas-formplugin", new Object[0])), "3"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按系统日期",
                    "AppParameterPlugin_1", "fi-cas-formplugin", new Object[0])), "2"));
        }

        // cs109 is kept only for modes "0" and "3". For example, switching to "2" clears it to
        // null.
        if (!isBizBillBook() && !isMixBillBook()) {
            this.getModel().setValue("cs109", null);
        }

        // Replaces all existing items, so options from the previous mode never linger.
        cs104Edit.setComboItems(items);
    }

    /**
     * 是否有单据的登账模式
     */
    private boolean isBizBillBook() {
        // Each mode test reads cs105 from the model and compares it to a fixed code, so a null
        // cs105 matches none of them.
        String cs105 = (String) this.getModel().getValue("cs105");
        return "0".equals(cs105);
    }

    /**
     * 是否有单据、手工结合的登账模式
     */
    private boolean isMixBillBook() {
        String cs105 = (String) this.getModel().getValue("cs105");
        return "3".equals(cs105);
    }

    /**
     * 是否是手工的登账模式
     */
    private boolean isManualBillBook() {
        String cs105 = (String) this.getModel().getValue("cs105");
        return "2".equals(cs105);
    }

    /**
     * 是否是凭证的登账模式
     */
    private boolean isVoucherBillBook() {
        String cs105 = (String) this.getModel().getValue("cs105");
        return "1".equals(cs105);
    }

    /**
     * 查询当前组织当前期间及以后的日记账，根据修改后的登账模式校验是否与已有日记账冲突
     *
     * @param oldValue 原始值
     * @return 异常消息，无冲突时为null
     */
    private String checkBookModeParameter(Object oldValue) {
        try {
            log.info("======checkBookModeParameter.begin.");
            // Without a parent view or an organization value, the change is allowed without any
            // query.
            DynamicObject org = getOrg();
            if (org == null) {
                log.info("======checkBookModeParameter.org == null.");
                return null;
            }
            // The organization's primary key is cast to Long. When no current period is found, the
            // change is also allowed.
            DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod((Long) org.getPkValue());
            if (currentPeriod == null) {
                log.info("======checkBookModeParameter.currentPeriod == null.");
                return null;
            }
            // 当前期间以后所有日记账
            QFilter periodFilter = new QFilter("period", ">=", currentPeriod.getPkValue());
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());

            // Leaving mode "3" or "4" is blocked by any bank journal, or else any cash journal, in
            // range, whatever its source. When none exist, the per-mode checks below find nothing
            // either.
            if ("3".equals(oldValue) || "4".equals(oldValue)) {
                QFilter[] filters = new QFilter[]{orgFilter, periodFilter};
                if (QueryServiceHelper.exists("cas_bankjournal", filters)) {
                    log.info("======0.current exists bank.");
                    return ResManager.loadKDString("当前组织的当前期间已经存在银行日记账，不能修改登账方式。",
                            "AppParameterPlugin_7", "fi-cas-formplugin", new Object[0]);
                } else if (QueryServiceHelper.exists("cas_cashjournal", filters)) {
                    log.info("======0.current exists cash.");
                    return ResManager.loadKDString("当前组织的当前期间已经存在现金日记账，不能修改登账方式。",
                            "AppParameterPlugin_8", "fi-cas-formplugin", new Object[0]);
                }
            }


            // New mode "0": blocked if any journal in range came from a voucher or a manual
            // journal bill. Bank journals are checked before cash journals.
            if (isBizBillBook()) {
                QFilter[] bankFilters = new QFilter[]{
                        orgFilter,
                        periodFilter,
                        new QFilter("sourcebilltype", "in", new String[] {
                                "gl_voucher", "cas_manualbankjournal"
                        })
                };
                if (QueryServiceHelper.exists("cas_bankjournal", bankFilters)) {
                    log.info("======1.current exists no bill bank.");
                    return ResManager.loadKDString("当前组织的当前期间已经存在非单据登记的银行日记账，不能修改登账方式。",
                            "AppParameterPlugin_3", "fi-cas-formplugin", new Object[0]);
                }
                QFilter[] cashFilters = new QFilter[]{
                        orgFilter,
                        periodFilter,
                        new QFilter("sourcebilltype", "in", new String[] {
                                "gl_voucher", "cas_manualcashjournal"})
                };
                if (QueryServiceHelper.exists("cas_cashjournal", cashFilters)) {
                    log.info("======1.current exists no bill cash.");
                    return ResManager.loadKDString("当前组织的当前期间已经存在非单据登记的现金日记账，不能修改登账方式。",
                            "AppParameterPlugin_4", "fi-cas-formplugin", new Object[0]);
                }
            } else if (isMixBillBook()) {
                // A change from "0" to "3" returns before any query. Other changes into "3" run
                // the same source checks as mode "0".
                if ("0".equals(oldValue)) {
                    log.info("======oldValue == 0.");
                    return null;
                }
                QFilter[] bankFilters = new QFilter[]{
                        orgFilter,
                        periodFilter,
                        new QFilter("sourcebilltype", "in", new String[] {
                                "gl_voucher", "cas_manualbankjournal"})
                };
                if (QueryServiceHelper.exists("cas_bankjournal", bankFilters)) {
                    log.info("======2.current exit no bill bank.");
                    return ResManager.loadKDString("当前组织的当前期间已经存在非单据登记的银行日记账，不能修改登账方式。",
                            "AppParameterPlugin_3", "fi-cas-formplugin", new Object[0]);
                }
                QFilter[] cashFilters = new QFilter[]{
                        orgFilter,
                        periodFilter,
                        new QFilter("sourcebilltype", "in", new String[] {
                                "gl_voucher", "cas_manualcashjournal"
                        })
                };
                if (QueryServiceHelper.exists("cas_cashjournal", cashFilters)) {
                    log.info("======2.current exit no bill cash.");
                    return ResManager.loadKDString("当前组织的当前期间已经存在非单据登记的现金日记账，不能修改登账方式。",
                            "AppParameterPlugin_4", "fi-cas-formplugin", new Object[0]);
                }
            } else if (isManualBillBook()) {
                // New mode "2": blocked by any bank journal not sourced from a manual bank
                // journal, or any cash journal not sourced from a manual cash journal.
                QFilter[] bankFilters = new QFilter[]{
                        orgFilter,
                        periodFilter,
                        new QFilter("sourcebilltype", "!=", "cas_manualbankjournal")
                };
                if (QueryServiceHelper.exists("cas_bankjournal", bankFilters)) {
                    log.info("======3.current exit no bill bank.");
                    return ResManager.loadKDString("当前组织的当前期间已经存在非手工的银行日记账，不能修改登账方式。",
                            "AppParameterPlugin_9", "fi-cas-formplugin", new Object[0]);
                }
                QFilter[] cashFilters = new QFilter[]{
                        orgFilter,
                        periodFilter,
                        new QFilter("sourcebilltype", "!=", "cas_manualcashjournal")
                };
                if (QueryServiceHelper.exists("cas_cashjournal", cashFilters)) {
                    log.info("======3.current exit no bill cash.");
                    return ResManager.loadKDString("当前组织的当前期间已经存在非手工的现金日记账，不能修改登账方式。",
                            "AppParameterPlugin_10", "fi-cas-formplugin", new Object[0]);
                }
            } else if (isVoucherBillBook()) {
                // New mode "1": blocked by any journal whose source is something other than a
                // voucher, an empty string or a single space. The same filter is used for both the
                // bank and the cash query.
                QFilter[] filters = new QFilter[]{
                        orgFilter,
                        periodFilter,
                        new QFilter("sourcebilltype", "not in", new String[] {
                                "gl_voucher", "", " "})
                };
                if (QueryServiceHelper.exists("cas_bankjournal", filters)) {
                    log.info("======4.current exit no bill bank.");
                    return ResManager.loadKDString("当前组织的当前期间已经存在非凭证登记的银行日记账，不能修改登账方式。",
                            "AppParameterPlugin_5", "fi-cas-formplugin", new Object[0]);
                }
                if (QueryServiceHelper.exists("cas_cashjournal", filters)) {
                    log.info("======4.current exit no bill cash.");
                    return ResManager.loadKDString("当前组织的当前期间已经存在非凭证登记的现金日记账，不能修改登账方式。",
                            "AppParameterPlugin_6", "fi-cas-formplugin", new Object[0]);
                }
            }
            // No rule matched, so the caller keeps the new mode. A new value that is also
            // unmatched, for example "4", always reaches this return unless the old-value check
            // above fired.
            log.info("======checkBookModeParameter.end.");
            return null;
        } catch (Throwable e) {
            log.error("error:", e);
            throw e;
        }
    }

    private DynamicObject getOrg() {
        // The organization is read from the parent form's orgfield, not from this form's own
        // model.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return null;
        }
        return (DynamicObject) parentView.getModel().getValue("orgfield");
    }
}

/*
 * Opens the platform printing form "bos_printing" as a modal window for report-based printing.
 * showProgressFormV2 assembles the print parameters and optionally registers a close callback on
 * the calling plugin. The parameters are the language (from the user's saved print setting or the
 * request language), page and form ids, primary keys, and the default template, filed as new or
 * old by its type in the template management table. showProgressForm is the same call without
 * extra parameters or callback.
 */
package kd.fi.cas.formplugin.journalprintall;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 显示套打引擎进度条窗口.
 */
public class ShowBosPrintingProgress {

    /**
     * Capacity of the empty settings map, which is replaced outright whenever a saved setting
     * exists.
     */
    private static final int INITIAL_CAPACITY = 1;

    /**
     * Instantiates a new Show bos printing progress.
     */
    private ShowBosPrintingProgress() {

        // Throws so that even a reflective call cannot create an instance.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 适用于需要关闭回调的页面
     *
     * @param selectRows        选用行数
     * @param formId            打印套打模板的单据列表界面ID
     * @param pageId            单据的分录行对应的pageid
     * @param defaultTemplateId 默认模板ID
     * @param pkIds             要打印的单据的模板pkid
     * @param view              单据列表界面view
     * @param extParam          扩展参数，为非空Map时传入打印参数
     * @param plugin            当前界面的插件工厂，如果不为null，将注册关闭回调事件，
     * @return 打印窗口的pageId
     */
    public static String showProgressFormV2(int selectRows, String formId, String pageId, Object defaultTemplateId, String pkIds, IFormView view, Object extParam, IFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_printing");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Passes on the caller's service app id and form caption, taken from the view that opens
        // the printing window.
        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());

        showParameter.getCustomParams().put("entityname", view.getFormShowParameter().getFormConfig().getCaption().toString());

        String printLangStr = (String) getPrintSetting(formId).get("printlang");
        if (StringUtils.isBlank(printLangStr)) {
            printLangStr = RequestContext.get().getLang().toString();
        }

        // defaultTemplateId must not be null, because toString would throw a NullPointerException.
        String defaultTempId = defaultTemplateId.toString();

        Map param = new HashMap<>();
        param.put("lang", printLangStr);
        param.put("printdataprovidertype", "report");
        param.put("pageid", pageId);
        param.put("formid", formId);
        param.put("defaulttemplateid", defaultTempId);
        param.put("pkids", pkIds);

        // A template whose management row has type "B" goes under newDefaultTplId. Any other type,
        // or no row at all, goes under oldDefaultTplId.
        if (isNewTpl(defaultTempId)) {
            param.put("newDefaultTplId", defaultTempId);
        } else {
            param.put("oldDefaultTplId", defaultTempId);
        }
        // Extra parameters are passed only when they form a non-empty Map. Any other object is
        // ignored.
        if (extParam instanceof Map && !((Map) extParam).isEmpty()) {
            param.put("extParam", extParam);
        }
        showParameter.getCustomParams().put("printParam", param);

        showParameter.getCustomParams().put("selectrows", selectRows);

        showParameter.setShowTitle(Boolean.FALSE);
        // Registers the close callback with action id "printFormClose", so the plugin is notified
        // when the printing window closes.
        if (plugin != null) {
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "printFormClose"));
        }
        // The page id is taken before the form is shown, so the caller can track the printing
        // window it opened.
        String printPageID = showParameter.getPageId();
        view.showForm(showParameter);
        return printPageID;
    }

    public static void showProgressForm(int selectRows, String formId, String pageId, Object defaultTemplateId, String pkIds, IFormView view) {
        showProgressFormV2(selectRows, formId, pageId, defaultTemplateId, pkIds, view, null, null);
    }

    /**
     * Does the same lookup as JournalPrintHelper's print-setting read, but takes the numeric user
     * id directly from getCurrUserId.
     */
    private static Map<String, Object> getPrintSetting(String formId) {
        Map<String, Object> myPrintSetting = new HashMap<>(INITIAL_CAPACITY);
        String configKey = formId + "_printsetting";
        long userId = RequestContext.get().getCurrUserId();
        String settingData = UserConfigServiceHelper.getSetting(userId, configKey);
        if (StringUtils.isNotBlank(settingData)) {
            myPrintSetting = (Map<String, Object>) SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return myPrintSetting;
    }

    /**
     * Looks up the template's management row by its PRINTTPLID.
     */
    private static boolean isNewTpl(String tplId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl", "id,type,printtplid_id", new QFilter[]{new QFilter("PRINTTPLID", "=", tplId)});
        if (dynamicObject == null){
            return false;
        }
        String type = dynamicObject.getString("type");
        return "B".equals(type);
    }
}

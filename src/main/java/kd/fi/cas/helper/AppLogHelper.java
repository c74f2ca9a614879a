/*
 * Builds application log records whose operation name and description come from multi-language
 * resources.
 */
package kd.fi.cas.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;

/**
 * 应用日志
 */
public class AppLogHelper {

    public static MultiLangEnumBridge buildMultiLangBridge(String description, String resourceId, String systemType) {
        return new MultiLangEnumBridge(description, resourceId, systemType);
    }

    /**
     * 应用日志：the operation's name, and its description formatted with the arguments.
     */
    public static AppLogInfo createAppLog(String entityName, long orgId, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDescription, Object[] args) {
        AppLogInfo log = new AppLogInfo();
        log.setBizObjID(entityName);
        log.setOrgID(orgId);
        // The user is taken from the current request context.
        log.setUserID(RequestContext.get().getCurrUserId());
        log.setOpName(opName.loadKDString());
        // The loaded description is a format pattern whose placeholders are filled by args in
        // order. For example, a pattern with one %s and args ["A001"] gives the text with A001 in
        // place of the placeholder.
        log.setOpDescription(String.format(opDescription.loadKDString(), args));
        return log;
    }
}

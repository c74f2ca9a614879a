package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * 数字人民币工具
 */
public class DcepConverHelper {

    /**
     * 账户开户行的机构标识 (its bank's union number); null without an account or bank.
     */
    public static String getInstitutionCode(DynamicObject accountBank) {
        // A missing account and an account without a bank both give null here, so callers get one
        // null case to handle.
        DynamicObject bank = accountBank == null ? null : accountBank.getDynamicObject("bank");
        return bank == null ? null : bank.getString("union_number");
    }

    /**
     * 账户开户行的机构名称; null without an account or bank.
     */
    public static String getInstitutionName(DynamicObject accountBank) {
        // Same null handling as the institution code: no account or no bank gives null.
        DynamicObject bank = accountBank == null ? null : accountBank.getDynamicObject("bank");
        return bank == null ? null : bank.getString("name");
    }

    /**
     * 数字人民币结算方式：the first enabled one, or null.
     */
    public static DynamicObject getDcepSettleType() {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[]{
                new QFilter("enable", "=", "1"), new QFilter("settlementtype", "=", SettleMentTypeEnum.DCEP.getValue())});
    }

    /**
     * 业务流程图：the flow image of the bill's business type.
     */
    public static void initImage(IFormView view) {
        Object businessType = view.getModel().getValue("businesstype");
        Image image = view.getControl("flowimage");
        // A null or empty business type clears the image. Otherwise the file is named after the
        // type's value, e.g. type "A" gives /images/cas/dcep/A.png.
        image.setUrl(businessType == null || "".equals(businessType) ? null : "/images/cas/dcep/" + businessType + ".png");
    }
}

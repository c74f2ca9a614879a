/*
 * Request for export data: a bill number, the set of bill ids and the export template id.
 */
package kd.fi.cas.consts;

import java.util.Set;

/**
 * 网银导出取数请求：the bills of an entity to export with a template.
 */
public class FetchDataRequest {

    /**
     * Entity key of the bills named by idSet.
     */
    private String billNo;
    /**
     * Primary keys of the bills to export.
     */
    private Set<Long> idSet;
    /**
     * Template that decides the columns.
     */
    private Long templateId;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Set<Long> getIdSet() {
        return idSet;
    }

    public void setIdSet(Set<Long> idSet) {
        this.idSet = idSet;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }
}

/*
 * Holds the settings of a journal query as a plain mutable bean. These cover the orgs, account and
 * currency, the tree nodes included, and the date range, given either as begin and end periods or
 * as begin and end dates. It also holds the amount filter values. Lists start empty rather than
 * null, and the numeric ids start at zero until set.
 */
package kd.fi.cas.param;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日记账查询参数
 */
public class JournalParam {
    /**
     * Starts empty, but the setter replaces it with the caller's own list, so later changes
     * through either reference are shared.
     */
    private List<Long> orgIds = new ArrayList<>();
    /**
     * Primitive longs default to zero until set and can never hold null.
     */
    private long orgid;
    private long acctid;
    private long currencyid;
    private boolean combine;
    private List<String> nodeIds = new ArrayList<>();
    /**
     * Defaults to 0, which by the rule on getDateType means the dates are used.
     */
    private int dateType;
    /**
     * Period records are held by reference and are not copied.
     */
    private DynamicObject beginPeriod;
    private DynamicObject endPeriod;
    private Date beginDate;
    private Date endDate;
    /**
     * Null until set, and the two filter type strings are null by default as well.
     */
    private BigDecimal amt;
    private String filterType;
    private String filterAmtType;

    /**
     * Returns the live list, so callers can add orgs to it directly.
     */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getAcctid() {
        return acctid;
    }

    public void setAcctid(long acctid) {
        this.acctid = acctid;
    }

    public long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(long currencyid) {
        this.currencyid = currencyid;
    }

    /**
     * 合并查询：one node of the tree (an org, or an account in a currency) is queried.
     */
    public boolean isCombine() {
        return combine;
    }

    public void setCombine(boolean combine) {
        this.combine = combine;
    }

    /**
     * 打印所有的节点：the leaf ids "org_account_currency" the query covers.
     */
    public List<String> getNodeIds() {
        // Returns the live list, so adding to it changes this parameter.
        return nodeIds;
    }

    public void setNodeIds(List<String> nodeIds) {
        this.nodeIds = nodeIds;
    }

    /**
     * 日期类型：1 by periods, else by dates.
     */
    public int getDateType() {
        return dateType;
    }

    public void setDateType(int dateType) {
        this.dateType = dateType;
    }

    public DynamicObject getBeginPeriod() {
        return beginPeriod;
    }

    public void setBeginPeriod(DynamicObject beginPeriod) {
        this.beginPeriod = beginPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getFilterAmtType() {
        return filterAmtType;
    }

    public void setFilterAmtType(String filterAmtType) {
        this.filterAmtType = filterAmtType;
    }
}

package kd.fi.cas.business.balancemodel.log.enums;

/**
 * 余额模型日志的操作类型
 */
public enum OperateType {
    /**
     * 删除
     */
    DELETE,
    /**
     * 新增
     */
    ADD
}

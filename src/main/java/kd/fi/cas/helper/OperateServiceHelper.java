/*
 * Gives callers the message of an operation result as its error text.
 */
package kd.fi.cas.helper;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作服务工具
 */
public class OperateServiceHelper {

    /**
     * 操作结果的错误信息
     */
    public static String decodeErrorMsg(OperationResult result) {
        return result.getMessage();
    }
}

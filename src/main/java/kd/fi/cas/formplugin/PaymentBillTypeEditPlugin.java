package kd.fi.cas.formplugin;

import kd.bos.base.AbstractBasePlugIn;

/**
 * 付款类型公共编辑插件
 */
@Deprecated
public class PaymentBillTypeEditPlugin extends AbstractBasePlugIn {
}

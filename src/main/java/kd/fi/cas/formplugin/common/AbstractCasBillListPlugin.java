package kd.fi.cas.formplugin.common;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 出纳单据列表基类
 */
public abstract class AbstractCasBillListPlugin extends AbstractListPlugin {
}

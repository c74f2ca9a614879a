package kd.fi.cas.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数据导入检查插件
 */
public class BankStatementImportDataCheckPlugin extends AbstractFormPlugin {

}

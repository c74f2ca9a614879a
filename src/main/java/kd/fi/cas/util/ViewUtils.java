/*
 * Shows or hides the given controls on a form plugin's view in one call.
 */
package kd.fi.cas.util;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面工具
 */
public class ViewUtils {

    public static void setVisible(AbstractFormPlugin plugin, boolean visible, String... keys) {
        plugin.getView().setVisible(visible, keys);
    }
}

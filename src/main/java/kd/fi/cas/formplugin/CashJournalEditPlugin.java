/*
 * Deprecated edit plugin that adds nothing to BillEditPlugin.
 */
package kd.fi.cas.formplugin;

import kd.fi.cas.formplugin.common.BillEditPlugin;

@Deprecated
public class CashJournalEditPlugin extends BillEditPlugin {
}

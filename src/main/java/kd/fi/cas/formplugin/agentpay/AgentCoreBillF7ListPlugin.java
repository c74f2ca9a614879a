package kd.fi.cas.formplugin.agentpay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 代发单F7 列表插件
 */
public class AgentCoreBillF7ListPlugin extends AbstractListPlugin {

    /**
     * Columns shown in the F7 list, in display order; each column's sequence is its index plus
     * one.
     */
    private static final List<String> LIST_COLUMNS = new ArrayList<String>(){
        {
        add("bizdate");
        add("org");
        add("payeracctbank.bankaccountnumber");
        add("payerbank");
        add("currency");
        add("e_amount");
        add("payeetype");
        add("payeename");
        add("payeeacctbank");
        add("payeebankname");
        add("recprovince");
        add("reccity");
        add("e_remark");

        }
    };
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        // Drops any existing copy of the columns re-added below, so they are not duplicated; a
        // column whose key is no field of the bill (the dotted one) keeps its designed copy.
        listColumns.removeIf(c-> LIST_COLUMNS.contains(c.getListFieldKey())
                && EntityMetadataCache.getDataEntityType("cas_agentpaybill").getAllFields().containsKey(c.getListFieldKey()));
        // Captions are taken from the agent-pay bill metadata, so every key must be a field of
        // cas_agentpaybill.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_agentpaybill");
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        for (int i = 0; i < LIST_COLUMNS.size(); i++) {
            String columnKey = LIST_COLUMNS.get(i);
            IDataEntityProperty property = allFields.get(columnKey);
            // Keys not found in the bill's fields are skipped without error, so a dotted key such
            // as payeracctbank.bankaccountnumber is shown as the list designs it.
            if (property != null) {
                String columnDisplayName = property.getDisplayName().getLocaleValue();

                ListColumn col = new ListColumn();

                col.setCaption(new LocaleString(columnDisplayName));
                col.setKey(columnKey);
                col.setListFieldKey(columnKey);
                col.setFieldName(columnKey);
                col.setSeq(i + 1);
                col.setVisible(11);
                col.setColumnFilter(true);
                // The amount column carries a tip because the entry amount shows as empty when the
                // bill is encrypted.
                if ("e_amount".equals(columnKey)) {
                    String tipsMsg = ResManager.loadKDString("代发单加密处理时，分录金额显示为空。"
                            , "AgentCoreBillF7ListPlugin_1", "fi-cas-formplugin");
                    Tips tips = new Tips();
                    tips.setContent(new LocaleString(tipsMsg));
                    col.setCtlTips(tips);
                }
                args.addListColumn(col);
            }
        }
    }
}

/*
 * Condition editor for the cash module, built on ConditionEdit. After new data, when the
 * "entitynumber" custom parameter is set, it binds the filter grid to that entity. For
 * "cas_exchangebill" it first replaces the grid's columns with the entity's filter columns, minus
 * every field placed inside the exchange bill form's "fs_commissioninfo" fieldset. Errors thrown
 * by a click are shown as a notification instead of propagating. Clicked tree nodes are inserted
 * into the "fexpression" field, subject to the "non_fields" parameter.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class CasConditionEdit extends ConditionEdit {
    /**
     * This is the custom-parameter key that holds a JSON set of excluded node ids.
     */
    private static final String NON_FIELDS = "non_fields";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without this parameter, the grid keeps whatever the base class set up.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        if (StringUtils.isNotBlank(entityNumber)) {
            FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
            // 兑换单过滤掉佣金信息
            if ("cas_exchangebill".equals(entityNumber)) {
                // The reduced column list is set before the entity number is assigned to the grid.
                removeCommissionFields(entityNumber, filterGrid);
            }
            filterGrid.setEntityNumber(entityNumber);
        }
    }

    /**
     * 从过滤列中移除兑换单佣金信息字段
     *
     * @param entityNumber　标识
     * @param filterGrid　过滤表
     */
    private void removeCommissionFields(String entityNumber, FilterGrid filterGrid) {
        String onlyHeadField = (String) this.getView().getFormShowParameter().getCustomParam("onlyheadfield");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterFieldBuildOption option = new FilterFieldBuildOption();
        // Only the text "true" (in any case) restricts the columns to the main entity's own
        // fields. A blank or any other value keeps entry fields as well.
        boolean isOnlyMainEntityField = !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField);
        option.setCompatibleProductMode(true);
        if (isOnlyMainEntityField) {
            option.getSelectedEntity().add(entityNumber);
        }
        List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
        String id = MetadataDao.getIdByNumber("cas_exchangebill", MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        // Only form items keyed "fs_commissioninfo" are taken. Each one is cast to FieldsetPanelAp
        // to reach its child fields.
        List<ControlAp<?>> items = formMeta.getItems().stream().filter(i -> "fs_commissioninfo".equals(i.getKey())).collect(Collectors.toList());
        for (ControlAp<?> item : items) {
            List<ControlAp<?>> fields = ((FieldsetPanelAp) item).getItems();
            for (ControlAp<?> field : fields) {
                // The match is by prefix, so a column named exactly after a commission field key
                // is dropped. So is any column whose name starts with that key and continues.
                cols.removeIf(v -> v.get("fieldName").toString().startsWith(field.getKey()));
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
        }catch (Throwable e){
            this.getView().showErrorNotification(e.getMessage());

        }
    }

    public void treeNodeClick(TreeNodeEvent e) {
        String nodeID = e.getNodeId().toString();
        // non_fields is a JSON set of node ids that must not be inserted. Clicking such a node does
        // nothing; without the parameter every node is inserted.
        String nonFdStr = (String) this.getView().getFormShowParameter().getCustomParam(NON_FIELDS);
        if (StringUtils.isNotBlank(nonFdStr)) {
            // Node ids are compared as strings against the deserialized set.
            Set<String> nonSet = (Set<String>) SerializationUtils.fromJsonString(nonFdStr, Set.class);
            if (!nonSet.contains(nodeID)) {
                FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeID);
            }
        } else
            FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeID);
    }
}

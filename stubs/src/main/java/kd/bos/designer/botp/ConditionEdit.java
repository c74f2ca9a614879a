// Stand-in for the host platform's type: the condition editor's own plug-in. It shows the caller's condition
// ("formula") in fexpression, inserts a clicked field node of tv_fields, and on btnok returns the condition as JSON
// (CRCondition), refusing an expression whose brackets do not pair.
package kd.bos.designer.botp;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConditionEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        ((TreeView) getControl("tv_fields")).addTreeNodeClickListener(this::treeNodeClick);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object formula = getView().getFormShowParameter().getCustomParam("formula");
        if (formula != null && !formula.toString().isEmpty()) {
            getModel().setValue("fexpression", JSON.parseObject(formula.toString(), CRCondition.class).getExpression());
        }
    }

    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", e.getNodeId().toString());
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Object value = getModel().getValue("fexpression");
        String expression = value == null ? "" : value.toString();
        int depth = 0;
        for (char c : expression.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0) {
            throw new KDBizException(ResManager.loadKDString("表达式的括号不匹配。", "ConditionEdit_0", "bos-designer"));
        }
        CRCondition condition = new CRCondition();
        condition.setExpression(expression);
        condition.setExprTran(expression);
        getView().returnDataToParent(expression.trim().isEmpty() ? "" : JSON.toJSONString(condition));
        getView().close();
    }
}

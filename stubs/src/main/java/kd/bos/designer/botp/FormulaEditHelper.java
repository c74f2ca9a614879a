// Stand-in for the host platform's type: writes into a formula field: inserting appends at the end.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    public static void insertExpression(IFormView view, String treeKey, String expressionKey, String text) {
        Object current = view.getModel().getValue(expressionKey);
        view.getModel().setValue(expressionKey, (current == null ? "" : current.toString()) + text);
    }
}

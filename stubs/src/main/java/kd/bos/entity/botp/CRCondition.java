// Stand-in for the host platform's type: a condition written in the condition editor: its expression and its text.
package kd.bos.entity.botp;

public class CRCondition {
    private String expression;
    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}

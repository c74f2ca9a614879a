// Stand-in for the host platform's type: how a form is shown (modal, new tab, ...) and its size.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}

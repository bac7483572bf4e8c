// Stand-in for the platform's open style of a form (how and at what size it is shown).
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() { return showType; }

    public void setShowType(ShowType showType) { this.showType = showType; }

    public void setInlineStyleCss(StyleCss inlineStyleCss) { this.inlineStyleCss = inlineStyleCss; }
}

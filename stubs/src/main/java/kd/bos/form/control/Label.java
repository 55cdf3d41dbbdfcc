// Stand-in for the host platform's label control: records the text shown.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String describeState() {
        return text == null ? "" : "text " + text;
    }
}

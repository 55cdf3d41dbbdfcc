// Stand-in for the host platform's designed app menu: the form a menu opens, its parameters and whether it is shown.
package kd.bos.entity.devportal;

public class AppMenuElement {

    private final String id;
    private final String formId;
    private final String parameter;
    private final String visible;
    private final String formName;

    public AppMenuElement(String id, String formId, String parameter, String visible, String formName) {
        this.id = id;
        this.formId = formId;
        this.parameter = parameter;
        this.visible = visible;
        this.formName = formName;
    }

    /** The caption of the form the menu opens. */
    public String getFormName() {
        return formName;
    }

    public String getId() {
        return id;
    }

    /** The number of the form the menu opens. */
    public String getFormNumber() {
        return formId;
    }

    public String getFormId() {
        return formId;
    }

    public String getParameter() {
        return parameter;
    }

    /** "1" shown, "0" hidden. */
    public String getVisible() {
        return visible;
    }
}

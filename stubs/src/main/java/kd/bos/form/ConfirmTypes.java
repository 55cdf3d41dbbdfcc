// Stand-in for the host platform's confirm box kinds (the icon and wording the box uses).
package kd.bos.form;

public enum ConfirmTypes {
    Default,
    Save,
    Delete,
    Wait
}

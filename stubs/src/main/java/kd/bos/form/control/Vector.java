// Stand-in for the host platform's icon button control: a clickable icon.
package kd.bos.form.control;

public class Vector extends Control {
}

// Stand-in for the host platform's image control: a picture the user can click.
package kd.bos.form.control;

public class Image extends Control {
}

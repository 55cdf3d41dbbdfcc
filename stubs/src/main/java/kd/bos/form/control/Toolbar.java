// Stand-in for the host platform's toolbar control: its items are clicked with the script's item command.
package kd.bos.form.control;

public class Toolbar extends Control {
}

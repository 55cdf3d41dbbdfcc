// Stand-in for the host platform's tab container control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
}

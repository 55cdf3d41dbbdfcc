// Stand-in for the host platform's multi-select base-data field editor (F7 picker of several records).
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}

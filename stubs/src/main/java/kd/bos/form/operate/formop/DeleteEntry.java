// Stand-in for the host platform's "delete entry rows" form operation: the source of its operation events.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {

    public DeleteEntry(String operateKey, String type) {
        super(operateKey, type);
    }
}

// Stand-in for the host platform's delete operation of a form or list.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    public Delete(String operateKey, String operationType) {
        super(operateKey, operationType);
    }
}

// Stand-in for the host platform's form controller service of a view.
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

public interface IFormController {

    /** The child view has closed on the client: its close callback goes to this (the parent) view. */
    void formClosedCallBack(IFormView childView);
}

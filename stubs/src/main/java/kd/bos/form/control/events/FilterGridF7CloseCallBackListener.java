// Stand-in for the host platform's listener of a filter grid's value picker closing.
package kd.bos.form.control.events;

public interface FilterGridF7CloseCallBackListener {

    void filterGridF7CloseCallBack(FilterGridF7CloseCallBackEvent e);
}

// Stand-in for the host platform's client proxy of a view: actions and control methods sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);
}

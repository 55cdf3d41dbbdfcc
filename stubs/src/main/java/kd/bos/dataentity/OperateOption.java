// Stand-in for the host platform's operation options: named string variables handed to an operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        String value = variables.get(name);
        return value == null ? defaultValue : value;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    /** Removes the variable; whether it was there. */
    public boolean removeVariable(String name) {
        return variables.remove(name) != null;
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}

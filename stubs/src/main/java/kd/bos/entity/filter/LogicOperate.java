// Stand-in for the host platform's filter logic operator ("and" / "or" between filter rows) with its display name.
package kd.bos.entity.filter;

public class LogicOperate {

    private final String value;
    private final String name;

    public LogicOperate(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** "0" and, "1" or. */
    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

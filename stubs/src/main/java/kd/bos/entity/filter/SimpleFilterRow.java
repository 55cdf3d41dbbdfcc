// Stand-in for the host platform's filter row: field, compare type, values, brackets and the logic to the next row.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String leftBracket = "";
    private String rightBracket = "";
    /** "0" and, "1" or: how this row joins the next one. */
    private String logic = "0";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    /** A copy of the row (its value list copied, the values shared). */
    @Override
    public SimpleFilterRow clone() {
        SimpleFilterRow copy = new SimpleFilterRow();
        copy.fieldName = fieldName;
        copy.compareType = compareType;
        copy.value = new ArrayList<>(value);
        copy.leftBracket = leftBracket;
        copy.rightBracket = rightBracket;
        copy.logic = logic;
        return copy;
    }
}

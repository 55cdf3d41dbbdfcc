// Stand-in for the host platform's built filter: the rows of a filter condition resolved against an entity, ready to show.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class FilterObject {

    /** One resolved row: brackets, field caption, compare name, shown values and the logic to the next row. */
    public static class FilterRow {
        private final String leftBracket;
        private final String fieldName;
        private final String fieldCaption;
        private final String compareType;
        private final String compareName;
        private final List<String> values;
        private final String rightBracket;
        private final String logic;

        public FilterRow(String leftBracket, String fieldName, String fieldCaption, String compareType,
                String compareName, List<String> values, String rightBracket, String logic) {
            this.leftBracket = leftBracket == null ? "" : leftBracket;
            this.fieldName = fieldName;
            this.fieldCaption = fieldCaption;
            this.compareType = compareType;
            this.compareName = compareName;
            this.values = values;
            this.rightBracket = rightBracket == null ? "" : rightBracket;
            this.logic = logic;
        }

        public String getLeftBracket() {
            return leftBracket;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getFieldCaption() {
            return fieldCaption;
        }

        public String getCompareType() {
            return compareType;
        }

        public String getCompareName() {
            return compareName;
        }

        public List<String> getValues() {
            return values;
        }

        public String getRightBracket() {
            return rightBracket;
        }

        /** "0" and, "1" or. */
        public String getLogic() {
            return logic;
        }
    }

    private final MainEntityType dataType;
    private final FilterMetaData filterMetaData;
    private final List<FilterRow> filterRows = new ArrayList<>();

    public FilterObject(MainEntityType dataType, FilterMetaData filterMetaData) {
        this.dataType = dataType;
        this.filterMetaData = filterMetaData;
    }

    public MainEntityType getDataType() {
        return dataType;
    }

    public FilterMetaData getFilterMetaData() {
        return filterMetaData;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }
}

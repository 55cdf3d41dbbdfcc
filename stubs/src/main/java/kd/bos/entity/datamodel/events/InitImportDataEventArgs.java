// Stand-in for the host platform's event at the start of an import into a form: the rows to import.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<Map<String, Object>> sourceDataList;

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    /** The rows of the import file, field name to the value as written in the file. */
    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}

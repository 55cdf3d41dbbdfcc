// Stand-in for the host platform's event after one row of an import was put into the model: a plug-in may refuse the row.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    /** The row as written in the import file. */
    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** A message for the import log about the row (and the entry row, when an entry is concerned). */
    public void addCancelMessage(int rowIndex, int entryRowIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}

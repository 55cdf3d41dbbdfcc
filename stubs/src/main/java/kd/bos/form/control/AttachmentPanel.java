// Stand-in for the host platform's attachment panel: its upload listeners and the files uploaded into it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> files = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** Host side: the user uploads a file; the listeners hear of it and the file is kept with its status. */
    public void upload(Map<String, Object> file) {
        files.add(file);
        UploadEvent event = new UploadEvent(this, new Object[]{file}, getKey());
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(event);
        }
    }

    @Override
    public String describeState() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> file : files) {
            sb.append(sb.length() == 0 ? "" : ", ").append(file.get("name"))
                .append(file.get("status") == null ? "" : " (" + file.get("status") + ")");
        }
        return sb.length() == 0 ? "" : "files " + sb;
    }
}

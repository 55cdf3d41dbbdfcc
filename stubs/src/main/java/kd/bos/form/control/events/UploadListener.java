// Stand-in for the host platform's upload listener of attachment controls.
package kd.bos.form.control.events;

public interface UploadListener {

    /** Files were uploaded (event.getUrls(): one map a file, with its "url" and "name"). */
    default void upload(UploadEvent event) {
    }
}

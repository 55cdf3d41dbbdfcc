// Stand-in for the host platform's search box enter listener.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent event);
}

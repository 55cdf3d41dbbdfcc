// Stand-in for the host platform's filter panel search listener.
package kd.bos.form.control.events;

public interface SearchClickListener {

    void search(SearchClickEvent e);
}

// Stand-in for the host platform's listener told after a filter panel search.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {

    void click(SearchClickEvent e);
}

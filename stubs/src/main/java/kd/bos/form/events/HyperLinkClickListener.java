// Stand-in for the host platform's hyperlink click listener of grid cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}

// Stand-in for the host platform's toolbar control: its items are clicked with the script's item command.
package kd.bos.form.control;

public class Toolbar extends Control {

    /**
     * A plug-in clicks one of this toolbar's items: the toolbar's item listeners hear it as a
     * user's click.
     */
    public void itemClick(String itemKey, String operationKey) {
        kd.bos.form.control.events.ItemClickEvent click =
                new kd.bos.form.control.events.ItemClickEvent(this, itemKey, operationKey);
        for (kd.bos.form.control.events.ItemClickListener listener : new java.util.ArrayList<>(getItemClickListeners())) {
            listener.itemClick(click);
        }
    }
}

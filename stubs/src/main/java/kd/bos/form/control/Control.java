// Stand-in for the host platform's form control: a keyed element of a form view with its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** Host side: who hears clicks of this control. */
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** Host side: who hears item clicks of this control. */
    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /**
     * Host side: a new request drops the listeners that the former plug-in instances registered
     * (every list of this control, and of its subclasses, named ...Listeners).
     */
    public void clearListeners() {
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (field.getName().endsWith("Listeners") && java.util.Collection.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        ((java.util.Collection<?>) field.get(this)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Host side: the control's own state as print shows it; empty when nothing to show. */
    public String describeState() {
        return "";
    }
}

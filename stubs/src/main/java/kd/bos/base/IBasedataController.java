// Stand-in for the host platform's base-data controller extension: adds filters to base-data look-ups and lists.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController {

    /** Adds the look-up's core filters to e.getQfilters(). */
    default void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
    }
}

// Stand-in for the host platform's import-template download hook of a form's import plug-in.
package kd.bos.form.plugin;

public interface ImportTemplateListener {

    /** Before the template's base-data sheets and drop-downs are filled. */
    default void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
    }
}

/*
 * Permission data migration form plugin, typed as an upload listener, with only inherited
 * behavior.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PermDataMigrationPlugin extends AbstractFormPlugin implements UploadListener {

	
}

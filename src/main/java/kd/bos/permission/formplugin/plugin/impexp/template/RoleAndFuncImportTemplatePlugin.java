/*
 * Fills the import template drop-down for the dimtypeid column with permission control type
 * numbers. The helper is queried with the request below; if it yields no types, the column gets
 * the single choice DIM_ORG so that it is never empty.
 */
package kd.bos.permission.formplugin.plugin.impexp.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;

public class RoleAndFuncImportTemplatePlugin implements ImportTemplateListener {

    @Override
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        // Assigned in both branches below, so the initial null never reaches the event.
        List<String> dimTypeList = null;
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(Sets.newHashSet("1"),
                null, null, Sets.newHashSet("bos_objecttype"), null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        if (!CollectionUtils.isEmpty(permCtrlTypeList)) {
            // One entry per returned type, in the same order; for example, three types give a
            // three-entry list.
            dimTypeList = permCtrlTypeList.stream().map(PermCtrlType::getNumber).collect(Collectors.toList());
        } else {
            // 没有就返回组织
            dimTypeList = Lists.newArrayList("DIM_ORG");
        }
        // The key dimtypeid ties this list to the template column that offers it as choices.
        evt.getBaseDataDropDownValues().put("dimtypeid", dimTypeList);
    }
}

/*
 * Adds a role restriction to the base-data selection list query. It takes the dimension type and
 * app numbers from the list's custom show parameters. When the dimension is missing, it falls back
 * to the page cache of the source control's view and then its parent view. It hands them to
 * PermFilterUtil.getComRoleQfilter and appends any resulting filter.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.IBasedataController;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.util.StringUtils;

public class RoleDataCustomFilter implements IBasedataController {

    private static final Log log = LogFactory.getLog(RoleDataCustomFilter.class);


    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
        // Both custom parameters are cast to String, so a non-string value would throw here,
        // outside the try block.
        String dimType = (String) e.getListShowParameter().getCustomParam("FormShowParam_dimension");
        String appNumStr = (String) e.getListShowParameter().getCustomParam("FormShowParam_appNum");
        // 未传入维度参数时，从当前页面或父页面缓存中获取
        if(StringUtils.isEmpty(dimType)) {
            try {
                Object source = e.getSource();
                if(null != source && source instanceof Control) {
                    Control control = (Control)source;
                    if(null != control && null != control.getView()) {
                        IFormView view = control.getView();
                        PageCache pageCache = (PageCache) view.getService(IPageCache.class);
                        if(null != pageCache) {
                            dimType = pageCache.get("PERM_PAGECHE_KEY_PREFIX_FormShowParam_dimension");
                            appNumStr = pageCache.get("PERM_PAGECHE_KEY_PREFIX_FormShowParam_appNum");
                        }
                        // The parent view is consulted only if the current view's cache still
                        // yields no dimension.
                        if(StringUtils.isEmpty(dimType)) {
                            if(null != view.getParentView()) {
                                PageCache parentPageCache = (PageCache) view.getParentView().getService(IPageCache.class);
                                if(null != parentPageCache) {
                                    dimType = parentPageCache.get("PERM_PAGECHE_KEY_PREFIX_FormShowParam_dimension");
                                    appNumStr = parentPageCache.get("PERM_PAGECHE_KEY_PREFIX_FormShowParam_appNum");
                                }
                            }
                        }
                    }
                }

            }catch (Exception ex) {
                // Lookup errors are logged and the filter is still built with whatever values were
                // found, possibly null.
                log.error("RoleDataCustomFilter.buildBaseDataCoreFilter, get dimType error.", ex);
            }
        }

        Map<String, Object> roleParamMap = new HashMap<>(8);
        roleParamMap.put("dimType", dimType);
        roleParamMap.put("filterAppNumsStr", appNumStr);
        // Tells the helper to match roles on the "id" field of the listed entity.
        roleParamMap.put("roleIdField", "id");
        QFilter roleFilter = PermFilterUtil.getComRoleQfilter(roleParamMap);
        // When the helper returns null, the query gets no role restriction.
        if(null != roleFilter) {
            e.getQfilters().add(roleFilter);
        }
    }
}

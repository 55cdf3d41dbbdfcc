/*
 * Base form plugin for operation-rule pages that defines the field and entry keys its subclasses
 * share. On close it sends the parent page three custom parameters the page was opened with: row
 * index, rule id and rule-object id. It also builds local sort keys by joining fields with "@@".
 */
package kd.bos.permission.formplugin.oprule;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 操作规则表单插件
 */
public abstract class AbstractOperationRuleFromPlugin extends AbstractFormPlugin implements RowClickEventListener {

    protected static final Log logger = LogFactory.getLog(AbstractOperationRuleFromPlugin.class);

    protected static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * 是否预置字段
     */
    protected static final String PROP_ISPRESET = "ispreset";

    /**
     * 是否公共业务对象
     */
    protected static final String PROP_ISPUBLIC = "ispublic";

    /**
     * 实体分录
     */
    protected static final String ENTRY_ENTITY = "operationruleobj_list";

    /**
     * 实体类型
     */
    protected static final String ENTITY_TYPES = "entitytypes";


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //关闭界面，给父页面返回数据
        Map<String, Object> returnData = new HashMap<>(4);
        // Each value is echoed from the show parameters unchanged, so a parameter the page was
        // opened without is returned as a null value in the map.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 返回选择的行索引
        returnData.put("rowIndex", formShowParameter.getCustomParam("rowIndex"));
        returnData.put("operationrule_id", formShowParameter.getCustomParam("operationrule_id"));
        returnData.put("CustParam_OperationRuleObjId", formShowParameter.getCustomParam("CustParam_OperationRuleObjId"));
        getView().returnDataToParent(returnData);
    }

    /**
     * 本地界面排序
     */
    protected String getOrderKey(String... fields) {
        // Joins the fields in argument order, e.g. ("Cloud", "App", "Obj", "7") gives
        // "Cloud@@App@@Obj@@7". Callers use it as a string map key, so ordering is by the first
        // field, then the next.
        StringJoiner orderKey = new StringJoiner("@@");
        for (String field : fields) {
            orderKey.add(field);
        }
        return orderKey.toString();
    }
}

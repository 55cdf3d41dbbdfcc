// Stand-in for the host platform's parameter-form runtime: a parameter form's values are loaded from and saved to t_bas_sysparameter.
package kd.bos.param;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.form.HostFormView;

/**
 * Host plug-in of parameter forms (listed first in the form's metadata). The form's parameters
 * are saved for the root org as one JSON text (fdata) in t_bas_sysparameter, under the form's
 * console row (t_bas_sysparaconsole, fformid = the form id). When the form opens, the saved values
 * are loaded into the model; an operation of type "save" writes the model's values (before the
 * form's own plug-ins hear of the operation's end).
 */
public class ParameterFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String data = DB.query(DBRoute.base, "SELECT p.fdata FROM t_bas_sysparameter p INNER JOIN t_bas_sysparaconsole c"
                + " ON c.fid = p.fparamid WHERE c.fformid = ? AND p.forgid = ?",
                new Object[]{formId(), ParameterOrgUtils.getParamRootOrgId()}, rs -> rs.next() ? rs.getString(1) : null);
        if (data == null || data.trim().isEmpty()) {
            return;
        }
        JSONObject values = JSON.parseObject(data);
        getModel().beginInit();
        for (String field : ((HostFormView) getView()).getMeta().getFieldNames()) {
            if (values.containsKey(field)) {
                getModel().setValue(field, values.get(field));
            }
        }
        getModel().endInit();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        HostFormView view = (HostFormView) getView();
        if (!"save".equals(view.getMeta().getOperationType(e.getOperateKey()))) {
            return;
        }
        Long paramId = DB.query(DBRoute.base, "SELECT fid FROM t_bas_sysparaconsole WHERE fformid = ?",
                new Object[]{formId()}, rs -> rs.next() ? rs.getLong(1) : null);
        if (paramId == null) {
            e.getOperationResult().setSuccess(false);
            e.getOperationResult().setMessage("no parameter console row for " + formId());
            return;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : view.getMeta().getFieldNames()) {
            values.put(field, getModel().getValue(field));
        }
        long orgId = ParameterOrgUtils.getParamRootOrgId();
        String data = JSON.toJSONString(values);
        boolean saved = DB.query(DBRoute.base, "SELECT fid FROM t_bas_sysparameter WHERE fparamid = ? AND forgid = ?",
                new Object[]{paramId, orgId}, rs -> rs.next());
        if (saved) {
            DB.execute(DBRoute.base, "UPDATE t_bas_sysparameter SET fdata = ? WHERE fparamid = ? AND forgid = ?",
                    new Object[]{data, paramId, orgId});
        } else {
            DB.execute(DBRoute.base, "INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (?, ?, ?, ?)",
                    new Object[]{DB.genLongIds("t_bas_sysparameter", 1)[0], paramId, orgId, data});
        }
        getModel().setDataChanged(false);
        view.getHost().see(view, "success", "参数保存成功");
    }

    private String formId() {
        return ((HostFormView) getView()).getMeta().getFormId();
    }
}

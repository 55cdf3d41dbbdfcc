/*
 * Runs a framework operation for the permission forms and turns the outcome into a PermResult.
 * genOperateOptionAndExec fills an OperateOption with permission-log variables and executes
 * through OperationServiceHelper. When some rows succeed, it may write a permission-log row and
 * clear the permission caches. It then folds the error infos into one message. setIfPresent keeps
 * empty request values out of the option.
 */
package kd.bos.permission.service;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Operations of the permission entities run on behalf of the permission forms.
 */
public class CommonService {

    private static final Log logger = LogFactory.getLog(CommonService.class);

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * All members are static; the private constructor blocks instantiation.
     */
    private CommonService() {
    }

    /**
     * 组装操作参数并执行操作
     *
     * Runs the request's operation on its entity with the permission-log variables in the
     * operation option (PERM_ENABLE_ENTITY_OPERSERVICE, ENTSAVE_PERMLOG, permlog_busitype,
     * permlog_op, permlog_opbtn, permlog_interfacemethod, permlog_formnum, currbizappid,
     * alreadyCheckBusiParam). After a successful operation the permission log gets a row when
     * entSavePermlog is set, and every permission cache is cleared when needClearAllCache is "1".
     *
     * @return code 0 when every row went through; otherwise code 1 and the errors, one a line
     */
    public static PermResult genOperateOptionAndExec(PermOperationReq req) {
        DynamicObject[] dataEntities = req.getDataEntities();
        // Returns code 1 before any option is built or operation runs.
        if (dataEntities == null || dataEntities.length == 0) {
            return new PermResult(1, ResManager.loadKDString("没有要处理的数据。", "CommonService_0", SYSTEM_TYPE));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("PERM_ENABLE_ENTITY_OPERSERVICE", "1");
        // A null flag counts as false, and the option then carries "0".
        boolean permLog = Boolean.TRUE.equals(req.getEntSavePermlog());
        option.setVariableValue("ENTSAVE_PERMLOG", permLog ? "1" : "0");
        setIfPresent(option, "permlog_busitype", req.getPermLogBusiType());
        setIfPresent(option, "permlog_op", req.getPermLogOp());
        setIfPresent(option, "permlog_opbtn", req.getPermLogOpbtn());
        setIfPresent(option, "permlog_interfacemethod", req.getPermLogInterfaceMethod());
        setIfPresent(option, "permlog_formnum", req.getCurFormNum());
        setIfPresent(option, "currbizappid", req.getCurAppNum());
        setIfPresent(option, "alreadyCheckBusiParam", req.getAlreadyCheckBusiParam());

        OperationResult result;
        // A runtime exception is logged with entity and operation key and returned as code 1 with
        // its message; no log row is written and no cache is cleared.
        try {
            result = OperationServiceHelper.executeOperate(req.getOperationKey(), req.getOperEntnum(), dataEntities,
                    option);
        } catch (RuntimeException e) {
            logger.warn("CommonService.genOperateOptionAndExec " + req.getOperEntnum() + "." + req.getOperationKey(), e);
            return new PermResult(1, e.getMessage());
        }

        List<Object> successPkIds = result.getSuccessPkIds();
        // Logging and cache clearing depend on at least one success id, not on isSuccess. A partly
        // failed batch still logs, with status "0", and still clears the caches.
        boolean anySuccess = successPkIds != null && !successPkIds.isEmpty();
        if (anySuccess && permLog) {
            MultiLangEnumBridge opName = new MultiLangEnumBridge(
                    StringUtils.isEmpty(req.getPermLogOpbtn()) ? req.getOperationKey() : req.getPermLogOpbtn(),
                    "CommonService_1", SYSTEM_TYPE);
            // For example, busi type "role", entity "perm_role" and ids [1, 2] give "role:
            // perm_role [1, 2]".
            String desc = String.format("%s: %s %s", req.getPermLogBusiType(), req.getOperEntnum(), successPkIds);
            PermCommonUtil.addLog(null, req.getCurFormNum(), null, result.isSuccess() ? "1" : "0",
                    req.getPermLogOp(), opName, null, null, desc, null, null, req.getCurAppNum());
        }
        // Clears both the shared caches and this node's local caches.
        if (anySuccess && "1".equals(req.getNeedClearAllCache())) {
            CacheMrg.clearAllCache();
            CacheMrg.clearAllLocalCache();
        }
        if (result.isSuccess()) {
            return new PermResult(0, null);
        }
        StringBuilder msg = new StringBuilder();
        if (StringUtils.isNotEmpty(result.getMessage())) {
            msg.append(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // a summary that already holds the row's message (as a refusal's does) does not repeat it
            if (info.getMessage() != null && StringUtils.isNotEmpty(result.getMessage())
                    && result.getMessage().contains(info.getMessage())) {
                continue;
            }
            if (msg.length() > 0) {
                msg.append("\r\n");
            }
            msg.append(info.getMessage());
        }
        // Used when neither the summary nor any row supplied a message.
        if (msg.length() == 0) {
            msg.append(ResManager.loadKDString("操作失败。", "CommonService_2", SYSTEM_TYPE));
        }
        return new PermResult(1, msg.toString());
    }

    private static void setIfPresent(OperateOption option, String name, String value) {
        // Null and empty values are left out, so the option keeps its default for that variable.
        if (StringUtils.isNotEmpty(value)) {
            option.setVariableValue(name, value);
        }
    }
}

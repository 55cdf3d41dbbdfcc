// Replacement for the host platform's operation service: runs an entity operation (save, delete ...) with the operation plug-ins and validators its metadata names.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.host.data.EntityField;
import kd.bos.host.data.Orm;
import kd.bos.host.data.TableInfo;

/**
 * An operation of an entity: the entity metadata's "operations" list names it
 * ({"key":"save", "type":"save", "plugins":["class", ...]}); without an entry the key is the type.
 * The plug-ins' validators check the rows first; rows with an error are left out, the others go
 * through the operation (save: insert or update; delete: delete; enable / disable: the "enable"
 * field set and saved) and then the plug-ins' afterExecuteOperationTransaction.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        DynamicObject[] rows = dataEntities == null ? new DynamicObject[0] : dataEntities;
        Map<String, Object> op = findOperation(entityNumber, operationKey);
        String type = op != null && op.get("type") != null ? String.valueOf(op.get("type")) : operationKey;

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (op != null && op.get("plugins") instanceof Collection) {
            for (Object name : (Collection<?>) op.get("plugins")) {
                AbstractOperationServicePlugIn plugin = newInstance(String.valueOf(name));
                plugin.setOption(opt);
                plugin.setOperationKey(operationKey);
                plugins.add(plugin);
            }
        }
        // new rows get their primary keys before the validators see them
        if ("save".equals(type)) {
            for (DynamicObject row : rows) {
                TableInfo t = Orm.stored(row.getDynamicObjectType());
                if (t.isEmptyPk(row.getPkValue())) {
                    row.set("id", "string".equals(t.pkKind) ? (Object) DB.genStringId(t.table)
                        : (Object) DB.genLongIds(t.table, 1)[0]);
                }
            }
        }

        OperationResult result = new OperationResult();
        ValidateResultCollection validateResults = new ValidateResultCollection();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        // Of the operation plug-in events, this stub raises only onAddValidators here and
        // afterExecuteOperationTransaction after the work. The platform also raises others, such
        // as onPreparePropertys, beforeExecuteOperationTransaction and beginOperationTransaction.
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(addValidators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            extended[i] = new ExtendedDataEntity(rows[i], i);
        }
        Set<Object> refused = new HashSet<>();
        // Only the validators that the plug-ins add run in this stub. The platform also runs the
        // validators named in the operation's own settings, such as checks of must-input fields.
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setDataEntities(extended);
            validator.setOperateKey(operationKey);
            validator.setEntityKey(entityNumber);
            validator.setOption(opt);
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                validator.getValidateResult().setShowMessage(true);
                validateResults.addValidateError(validator.getClass().getSimpleName(), validator.getValidateResult());
                for (OperateErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                    if (info.getLevel() != ErrorLevel.Warning) {
                        refused.add(info.getPkValue());
                    }
                }
            }
        }
        result.setValidateResult(validateResults);

        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (!refused.contains(row.getPkValue())) {
                passed.add(row);
            }
        }
        DynamicObject[] done = passed.toArray(new DynamicObject[0]);
        if (done.length > 0) {
            switch (type) {
                case "save":
                    SaveServiceHelper.save(done);
                    break;
                case "delete": {
                    Object[] pks = new Object[done.length];
                    for (int i = 0; i < done.length; i++) {
                        pks[i] = done[i].getPkValue();
                    }
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityNumber), pks);
                    break;
                }
                case "enable":
                case "disable": {
                    // the status field "enable": '1' / '0' (or true / false for a boolean field)
                    for (DynamicObject row : done) {
                        TableInfo t = Orm.stored(row.getDynamicObjectType());
                        EntityField f = t.field("enable");
                        if (f != null) {
                            boolean on = "enable".equals(type);
                            row.set("enable", "boolean".equals(f.kind) ? (Object) on : (Object) (on ? "1" : "0"));
                        }
                    }
                    SaveServiceHelper.save(done);
                    break;
                }
                default:
                    // other operation types: the plug-ins do the work
                    break;
            }
            AfterOperationArgs after = new AfterOperationArgs(done, operationKey);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : done) {
            pks.add(row.getPkValue());
        }
        result.setSuccessPkIds(pks);
        result.setBillCount(rows.length);
        result.setSuccess(refused.isEmpty());
        if (!refused.isEmpty() && result.getMessage() == null) {
            // a refused operation says why: its validators' messages, one a line
            StringBuilder why = new StringBuilder();
            for (kd.bos.entity.operate.result.IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                why.append(why.length() == 0 ? "" : "\r\n").append(info.getMessage());
            }
            result.setMessage(why.toString());
        }
        return result;
    }

    private static Map<String, Object> findOperation(String entityNumber, String operationKey) {
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityNumber)) {
            if (operationKey.equals(op.get("key"))) {
                return op;
            }
        }
        return null;
    }

    private static AbstractOperationServicePlugIn newInstance(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plug-in " + className, e);
        }
    }
}

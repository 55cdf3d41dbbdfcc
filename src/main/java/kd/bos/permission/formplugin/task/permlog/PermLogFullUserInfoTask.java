/*
 * Fills in user id, name, number and username on permission-change log detail rows whose fuser_id
 * is still 0. execute processes two detail tables in turn with the same batched loop. Each batch
 * reads up to 5000 log ids above the previous batch's highest id, together with each log's
 * operated item id, looks those users up in one call, and batch-updates the detail rows. An
 * exception stops the run and is only logged as a warning, so a failure on the first table also
 * skips the second.
 */
package kd.bos.permission.formplugin.task.permlog;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.schedule.executor.AbstractTask;

/**
 * (日志)补全权限变更日志变更相关字段人员信息
 */
public class PermLogFullUserInfoTask extends AbstractTask {
    private static Log log = LogFactory.getLog(PermLogFullUserInfoTask.class);

    /**
     * 实际执行逻辑
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        try {
            // 用户维度功能权限直接授权或禁用表格,补全直接授权用户/禁用的用户信息
            dealUserDirectOrDisPerm("t_perm_log_diff_dimfunc");
            dealUserDirectOrDisPerm("t_perm_log_diff_dimdis");

        } catch (Exception e) {
            // The exception is swallowed here, so the scheduler does not see the run as failed.
            log.warn("PermLogFullUserInfoTask.execute, 运行异常 ", e);
        }
    }

    /**
     * 处理权限日志功能权限表格
     *
     * @param tableName 要处理的表名
     */
    private static void dealUserDirectOrDisPerm(String tableName) {
        // Batches follow one another by log id, so rows left unfilled do not hold back the rest.
        long lastId = 0L;
        // The loop ends only when a batch returns -1. Every other return is the batch's highest
        // log id, which is above lastId, so each pass moves forward.
        while (lastId >= 0L) {
            lastId = dealUserDirectOrDisPerm(tableName, lastId);
        }
    }

    /**
     * 处理一批 permLogId 大于 lastId 的数据
     *
     * @return 本批最大的 permLogId，没有数据时返回 -1
     */
    private static long dealUserDirectOrDisPerm(String tableName, long lastId) {
        // 查询要处理的权限项 permLogId / userId 对应关系
        Map<Long, Long> permLogIdUserIdMap = new HashMap<>(8);
        StringBuilder sb = new StringBuilder();
        // At most 5000 rows per batch, after the last log id of the batch before.
        sb.append("select top 5000 a.fid, a.fop_item_id");
        sb.append(" from t_perm_log a");
        sb.append(" inner join ").append(tableName).append(" b on b.fperm_logid = a.fid");
        // On the first pass lastId is 0. After a batch whose highest fid is 12345, the next pass
        // selects only fid > 12345 that still have fuser_id = 0.
        sb.append(" where b.fuser_id = 0 and a.fid > ?");
        sb.append(" order by a.fid");
        DB.query(DBRoute.log, sb.toString(), new Object[]{lastId}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    // A log id joined to several detail rows keeps a single map entry. The
                    // fop_item_id value is used as the user id.
                    permLogIdUserIdMap.put(rs.getLong("fid"), rs.getLong("fop_item_id"));
                }
                return null;
            }
        });

        // 说明表格已经处理完
        if (null == permLogIdUserIdMap || permLogIdUserIdMap.isEmpty()) {
            return -1L;
        }

        // 处理
        Map<Long, User> allUserInfo = UserHelper.getUserInfoMapByIds(permLogIdUserIdMap.values().stream().collect(Collectors.toSet()), null);
        // 拼装入库参数
        List<Object[]> updateParamList = new ArrayList<>(10);
        for (Map.Entry<Long, Long> permLogIdUserId : permLogIdUserIdMap.entrySet()) {
            Long permLogId = permLogIdUserId.getKey();
            Long userId = permLogIdUserId.getValue();
            // Rows with a zero id are not updated, yet paging still moves past them within this
            // run.
            if (null == permLogId || Objects.equals(0L, permLogId) || null == userId || Objects.equals(0L, userId)) {
                continue;
            }
            User user = allUserInfo.get(userId);
            // Users not found keep fuser_id = 0 and are selected again on the next run.
            if (null == user) {
                continue;
            }
            updateParamList.add(new Object[]{
                    user.getFid(),
                    user.getFtruename(),
                    user.getFnumber(),
                    user.getFusername(),
                    permLogId
            });
        }
        // 组织入库
        if (null != updateParamList && !updateParamList.isEmpty()) {
            StringBuilder updateSql = new StringBuilder();
            updateSql.append("update ").append(tableName);
            // The update is keyed by fperm_logid, so every detail row of that log gets the same
            // user.
            updateSql.append(" set fuser_id = ?, fuser_name = ?, fuser_number = ?, fuser_username = ? where fperm_logid = ?");
            batExecute(updateSql.toString(), updateParamList);
        }
        // This takes the highest key, including skipped ones. For keys {101, 250, 4999} it returns
        // 4999, so unfilled rows are not selected again in this run.
        return Collections.max(permLogIdUserIdMap.keySet());
    }


    private static void batExecute(String sql, List<Object[]> collect) {
        DB.executeBatch(DBRoute.log, sql, collect);
    }


}

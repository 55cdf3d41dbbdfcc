// Stand-in for the host platform's data mutex service: in-memory locks on (entity, object, operation group), held per user.
package kd.bos.form.operate;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * A lock is keyed by entity, object id and either its group (locks of one group exclude each
 * other, whatever their operation) or, without a group, its operation key. A lock held by the
 * same user is granted again; another user's lock refuses with a message in the StringBuilder.
 */
public class MutexHelper {

    private static final Map<String, String[]> LOCKS = new LinkedHashMap<>();

    private static String key(String entity, Object id, String groupId, String opKey) {
        return entity + "|" + id + "|" + (groupId == null || groupId.isEmpty() ? "op:" + opKey : "group:" + groupId);
    }

    private static String user() {
        RequestContext rc = RequestContext.get();
        return rc == null ? "" : String.valueOf(rc.getUserId());
    }

    private static synchronized boolean lock(String entity, Object id, String groupId, String opKey,
            StringBuilder failInfo) {
        String key = key(entity, id, groupId, opKey);
        String[] holder = LOCKS.get(key);
        String user = user();
        if (holder != null && !holder[0].equals(user)) {
            if (failInfo != null) {
                failInfo.append(String.format("数据（%s）正在被用户%s执行“%s”操作，请稍后再试。", id, holder[0], holder[1]));
            }
            return false;
        }
        LOCKS.put(key, new String[]{user, opKey});
        return true;
    }

    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder failInfo) {
        return require(info, failInfo);
    }

    public static boolean require(MutexLockInfo info, StringBuilder failInfo) {
        return lock(info.getEntityKey(), info.getObjectId(), info.getGroupId(), info.getOperationKey(), failInfo);
    }

    public static boolean require(String entity, Object id, String opKey, StringBuilder failInfo) {
        return lock(entity, id, null, opKey, failInfo);
    }

    public static boolean require(String entity, Object id, String opKey, boolean strict, StringBuilder failInfo) {
        return lock(entity, id, null, opKey, failInfo);
    }

    public static boolean require(IFormView view, String entity, Object id, String opKey, boolean strict,
            StringBuilder failInfo) {
        return lock(entity, id, null, opKey, failInfo);
    }

    /** Frees the caller's own locks of the object taken for the operation (in any group); others' locks stay. */
    public static synchronized boolean release(String entity, String opKey, Object id) {
        boolean released = false;
        String prefix = entity + "|" + id + "|";
        for (Iterator<Map.Entry<String, String[]>> it = LOCKS.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String[]> e = it.next();
            if (e.getKey().startsWith(prefix) && e.getValue()[1].equals(opKey) && e.getValue()[0].equals(user())) {
                it.remove();
                released = true;
            }
        }
        return released;
    }

    /** Host side: a new session starts (a fresh host start): no lock of the former one is held any more. */
    public static synchronized void clearAll() {
        LOCKS.clear();
    }
}

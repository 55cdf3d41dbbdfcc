// Stand-in for the host platform's task executor: runs a task class in-process, in the caller's thread.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;

public final class TaskExecutor {

    private static final Log log = LogFactory.getLog(TaskExecutor.class);

    private TaskExecutor() {
    }

    /**
     * Runs the task class with the parameters and returns its ended task info. Like the real
     * dispatch, the parameters travel as JSON: a set arrives as a list, numbers as the smallest
     * fitting type. A failure of the task ends it as FAILED with the message in the desc.
     */
    public static TaskInfo run(String taskClassName, String jobId, Map<String, Object> params,
            Consumer<TaskInfo> listener) {
        TaskInfo info = new TaskInfo();
        info.setId(UUID.randomUUID().toString());
        info.setJobId(jobId);
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("no task class " + taskClassName + ": " + e, e);
        }
        task.setTaskInfo(info);
        task.setListener(listener);
        @SuppressWarnings("unchecked")
        Map<String, Object> sent = params == null ? new HashMap<>()
                : new HashMap<>(JSON.parseObject(JSON.toJSONString(params), Map.class));
        try {
            task.execute(RequestContext.get(), sent);
            info.setStatus("COMPLETED");
        } catch (RuntimeException e) {
            log.warn("task " + taskClassName + " failed", e);
            info.setStatus("FAILED");
            info.setDesc(e.getMessage());
        }
        info.setTaskEnd(true);
        if (listener != null) {
            listener.accept(info);
        }
        return info;
    }
}

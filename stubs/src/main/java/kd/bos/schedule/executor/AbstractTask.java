// Stand-in for the host platform's task base class: a task class run in-process, reporting progress and custom data.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

/**
 * A task of a job. The host creates it, sets its task info and listener, and calls execute; what
 * the task reports goes into the task info and to the listener.
 */
public abstract class AbstractTask {

    private TaskInfo taskInfo = new TaskInfo();
    private volatile boolean stopRequested;
    private Consumer<TaskInfo> listener;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Reports the progress (0-100) with a description. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (data != null) {
            taskInfo.setData(JSON.toJSONString(data));
        }
        notifyListener();
    }

    /** Reports the task's custom data (what its caller reads when the task has ended). */
    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(data == null ? null : JSON.toJSONString(data));
        notifyListener();
    }

    /** Whether the user asked to stop the task. */
    public boolean isStop() {
        return stopRequested;
    }

    /** Ends the task at once: throws the host's stop exception. */
    public void stop() {
        throw new KDException(new ErrorCode("task.stopped", "task stopped by the user"));
    }

    // ---- host side ----

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    /** The user asks the running task to stop. */
    public void requestStop() {
        stopRequested = true;
    }

    public void setListener(Consumer<TaskInfo> listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.accept(taskInfo);
        }
    }
}

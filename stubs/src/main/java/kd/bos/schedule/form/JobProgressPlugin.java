// Stand-in for the host platform's progress form of a realtime job: runs the task and shows its progress.
package kd.bos.schedule.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.form.FormHost;
import kd.bos.host.form.HostFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskExecutor;

/**
 * Plug-in of "bos_jobprogress". When the form is shown it runs the job's task (after the event
 * that opened it), shows each progress step, and closes with {"taskinfo": task info as JSON} for
 * the job's close callback. If the job's form is no longer open when the task ends, the job's
 * click class shows the result instead (the user clicks the finished job's notice).
 */
public class JobProgressPlugin extends AbstractFormPlugin {

    private static boolean background;

    /** The user sends the next job to the background: its progress form closes as it opens. */
    public static void sendNextToBackground() {
        background = true;
    }

    @Override
    public void afterBindData(EventObject e) {
        JobFormInfo job = JobForm.take((String) getView().getFormShowParameter().getCustomParam("jobId"));
        if (job == null) {
            return;
        }
        HostFormView view = (HostFormView) getView();
        if (background) {
            background = false;
            FormHost.get().later(() -> FormHost.get().closeView(view, false));
        }
        FormHost.get().later(() -> run(view, job));
    }

    private void run(HostFormView view, JobFormInfo job) {
        FormHost host = FormHost.get();
        String[] shown = {null};
        TaskInfo info = TaskExecutor.run(job.getJobInfo().getTaskClassname(), job.getJobInfo().getId(),
                job.getJobInfo().getParams(), progress -> {
                    String step = progress.getProgress() + "% " + progress.getDesc();
                    // custom data is reported with the last step again: each step is shown once
                    if (!progress.isTaskEnd() && progress.getDesc() != null && !step.equals(shown[0])) {
                        host.see(view, "progress", step);
                        shown[0] = step;
                    }
                });
        host.see(view, "progress", "task " + info.getStatus()
                + (info.getData() == null ? "" : ", data " + info.getData()));
        IFormView parent = view.getOpener();
        if (view.isClosed() || parent == null || ((HostFormView) parent).isClosed()) {
            clickNotice(job, info);
            return;
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("taskinfo", JSON.toJSONString(info));
        view.returnDataToParent(result);
        view.close();
    }

    private void clickNotice(JobFormInfo job, TaskInfo info) {
        if (job.getClickClassName() == null || !FormHost.get().hasOpenForm()) {
            return;
        }
        try {
            TaskClickHandler handler = (TaskClickHandler) Class.forName(job.getClickClassName())
                    .getDeclaredConstructor().newInstance();
            handler.click(FormHost.get().current(), job, info);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("bad click class " + job.getClickClassName() + ": " + e, e);
        }
    }
}

package kd.bos.permission.formplugin.task;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClickHandler;
import kd.bos.util.StringUtils;

/**
 * Click class of the permission forms' realtime jobs (copying, assigning permissions): when the
 * user clicks the notice of such a job that ended after its form was closed, the message the task
 * reported (custom data msgType / msg / showTime, see the tasks' wrapFeedBack) is shown on the
 * view the user is on.
 */
public class PermTaskClick implements TaskClickHandler {

    @Override
    public void click(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        if (view == null || taskInfo == null) {
            return;
        }
        String caption = jobFormInfo == null || jobFormInfo.getCaption() == null ? "" : jobFormInfo.getCaption();
        String data = taskInfo.getData();
        if (StringUtils.isEmpty(data)) {
            // The task ended without reporting a result (it failed before it could).
            view.showErrorNotification(String.format(ResManager.loadKDString("%1$s：任务执行失败，%2$s",
                    "PermTaskClick_0", "bos-permission-formplugin"), caption,
                    taskInfo.getDesc() == null ? "" : taskInfo.getDesc()));
            return;
        }
        Map<?, ?> dataMap = SerializationUtils.fromJsonString(data, Map.class);
        String msg = String.valueOf(dataMap.get("msg"));
        Object showTime = dataMap.get("showTime");
        if ("successNotice".equals(String.valueOf(dataMap.get("msgType")))) {
            if (showTime instanceof Number) {
                view.showSuccessNotification(msg, ((Number) showTime).intValue());
            } else {
                view.showSuccessNotification(msg);
            }
        } else {
            view.showErrorNotification(msg);
        }
    }
}

// Stand-in for the host platform's realtime job dispatch: shows the progress form, which runs the job's task in-process.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * dispatch opens the progress form "bos_jobprogress" as a modal child of the view (when the
 * current event has finished); its plug-in ({@link JobProgressPlugin}) runs the task and closes
 * the form with the task info, which reaches the job's close callback.
 */
public class JobForm {

    private static final Map<String, JobFormInfo> DISPATCHED = new ConcurrentHashMap<>();

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String jobId = jobFormInfo.getJobInfo().getId();
        DISPATCHED.put(jobId, jobFormInfo);
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bos_jobprogress");
        show.setCaption(jobFormInfo.getCaption());
        show.setStatus(OperationStatus.ADDNEW);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("jobId", jobId);
        show.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(show);
    }

    /** Host side: the job dispatched under that id (taken once). */
    static JobFormInfo take(String jobId) {
        return jobId == null ? null : DISPATCHED.remove(jobId);
    }
}

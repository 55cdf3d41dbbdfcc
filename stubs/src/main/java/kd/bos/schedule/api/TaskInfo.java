// Stand-in for the host platform's task state: progress, end and the custom data a task reports.
package kd.bos.schedule.api;

/**
 * The state of one run of a job's task, as the progress form passes it on (serialized to JSON).
 */
public class TaskInfo {

    private String id;
    private String jobId;
    private int progress;
    private String desc;
    private boolean taskEnd;
    private String status;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** COMPLETED, FAILED or STOPPED once the task has ended. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The task's custom data (feedbackCustomdata) as JSON. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

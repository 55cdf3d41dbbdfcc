// Stand-in for the host platform's handler of a click on a finished job's notice.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

/**
 * Named by a job's click class: the user clicks the notice of a job that ended while its form was
 * no longer open; the handler shows the result on the view the user is on.
 */
public interface TaskClickHandler {

    void click(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo);
}

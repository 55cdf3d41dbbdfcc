// Stand-in for the host platform's job types: how a scheduled job is started.
package kd.bos.schedule.api;

public enum JobType {
    /** started at once for the user, with a progress form */
    REALTIME,
    /** started by the schedule */
    BIZ
}

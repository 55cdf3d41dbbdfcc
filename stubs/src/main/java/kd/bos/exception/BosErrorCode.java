// Stand-in for the host platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");

    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");
}

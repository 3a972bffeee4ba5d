/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.exception;

/** 平台异常 */
public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }
}

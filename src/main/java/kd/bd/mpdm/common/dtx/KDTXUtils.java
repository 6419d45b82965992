/*
 * Marks distributed-transaction business exceptions with the NO_RETRY_CODE error code and reports
 * whether retries remain for the current transaction.
 */
package kd.bd.mpdm.common.dtx;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.DtxRetryContext;

/**
 * 分布式事务（DTX）工具：带 NO_RETRY_CODE 错误码的业务异常，DTX 不再重试
 */
public class KDTXUtils {

    public static final String NO_RETRY_CODE = "KDTX_NO_RETRY";

    public static boolean isRetry() {
        return DtxRetryContext.getRetriesLeft() > 0;
    }

    public static void throwExceptionWithFlag(String message) {
        throw new KDBizException(new ErrorCode(NO_RETRY_CODE, message));
    }

    public static void throwExceptionWithFlag(KDBizException e) {
        // The new exception carries the original message under the no-retry code and keeps the
        // original as its cause.
        throw (KDBizException) new KDBizException(new ErrorCode(NO_RETRY_CODE, e.getMessage())).initCause(e);
    }
}

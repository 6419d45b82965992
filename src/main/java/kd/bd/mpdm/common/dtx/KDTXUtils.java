package kd.bd.mpdm.common.dtx;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.DtxRetryContext;

/**
 * 分布式事务（DTX）工具
 */
public class KDTXUtils {

    /** 异常标识：带此错误码的业务异常，DTX 不再重试 */
    public static final String NO_RETRY_CODE = "KDTX_NO_RETRY";

    /**
     * 当前执行的 DTX 分支是否还有重试机会
     */
    public static boolean isRetry() {
        return DtxRetryContext.getRetriesLeft() > 0;
    }

    /**
     * 抛出带标识（不重试）的业务异常
     */
    public static void throwExceptionWithFlag(String message) {
        throw new KDBizException(new ErrorCode(NO_RETRY_CODE, message));
    }

    /**
     * 以原业务异常的信息抛出带标识（不重试）的业务异常
     */
    public static void throwExceptionWithFlag(KDBizException e) {
        KDBizException flagged = new KDBizException(new ErrorCode(NO_RETRY_CODE, e.getMessage()));
        flagged.initCause(e);
        throw flagged;
    }
}

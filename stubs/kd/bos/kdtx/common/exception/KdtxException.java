// Stand-in for the platform: a failure of the distributed-transaction (DTX) machinery itself.
package kd.bos.kdtx.common.exception;

public class KdtxException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KdtxException(String message) {
        super(message);
    }
}

// Stand-in for the platform: how many retries the DTX host still grants the branch running on this thread.
package kd.bos.kdtx.common;

public class DtxRetryContext {
    private static final ThreadLocal<Integer> RETRIES_LEFT = ThreadLocal.withInitial(() -> 0);

    public static void setRetriesLeft(int retriesLeft) {
        RETRIES_LEFT.set(retriesLeft);
    }

    public static int getRetriesLeft() {
        return RETRIES_LEFT.get();
    }
}

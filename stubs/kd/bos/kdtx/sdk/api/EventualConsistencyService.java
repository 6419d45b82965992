// Stand-in for the platform: one eventual-consistency branch of a DTX, run (and retried) by the DTX host.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {
    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;
}

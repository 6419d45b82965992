// Stand-in for the platform: what a DTX branch returns to the next one (the branches here return none).
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}

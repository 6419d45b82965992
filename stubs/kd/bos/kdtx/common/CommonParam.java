// Stand-in for the platform: the named parameters handed to a DTX branch.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}

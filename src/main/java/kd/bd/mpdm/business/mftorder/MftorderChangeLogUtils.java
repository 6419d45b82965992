package kd.bd.mpdm.business.mftorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 工单变更工具
 */
public class MftorderChangeLogUtils {

    /**
     * 分录的下一个序号：最大序号 + 1，无分录时为 1
     */
    public static int getOrderSeq(DynamicObjectCollection orderEntry) {
        int max = 0;
        if (orderEntry != null) {
            for (DynamicObject row : orderEntry) {
                max = Math.max(max, row.getInt("seq"));
            }
        }
        return max + 1;
    }
}

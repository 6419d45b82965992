/*
 * Returns one more than the highest seq in the collection: seqs 1 and 3 give 4, and an empty
 * collection gives 1.
 */
package kd.bd.mpdm.business.mftorder;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 工单变更工具
 */
public class MftorderChangeLogUtils {

    /** 分录的下一个序号 */
    public static int getOrderSeq(DynamicObjectCollection orderEntry) {
        return orderEntry.stream().mapToInt(row -> row.getInt("seq")).max().orElse(0) + 1;
    }
}

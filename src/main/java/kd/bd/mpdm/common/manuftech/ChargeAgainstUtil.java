/*
 * Charges off one output row of a report bill. It finds the row by its sequence number, refuses
 * rows already charged off, and builds a new bill of the same entity. The new bill copies the
 * header, is marked as a charge-off and audited, and holds one copied row with negated quantity
 * that points back to the source row. The new bill and the flagged original are saved together in
 * one call.
 */
package kd.bd.mpdm.common.manuftech;

import java.math.BigDecimal;
import java.util.Date;

import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 汇报单冲销工具
 */
public class ChargeAgainstUtil {

    private static final String SUMENTRY = "sumentry";

    /**
     * 冲销汇报单的一行产出：生成同实体的冲销单（已审核，一行数量取反、指向原行），并把原行标记为已冲销。
     *
     * @param bill 原汇报单
     * @param seq 汇报单产出物行号
     * @param reason 冲销原因
     * @param caDate 冲销日期
     * @param bookdate 冲销入账日期
     */
    public static void startCaServiceOp(DynamicObject bill, String seq, String reason, Date caDate, Date bookdate) {
        DynamicObject srcRow = null;
        // The loop does not stop at the first match, so if two rows share a sequence number the
        // last one is used.
        for (DynamicObject row : bill.getDynamicObjectCollection(SUMENTRY)) {
            if (seq != null && seq.equals(row.getString("seq"))) {
                srcRow = row;
            }
        }
        if (srcRow == null) {
            // A null seq never matches, so it always ends here.
            throw new KDBizException(String.format("汇报单%s不存在行号为%s的分录。", bill.getString("billno"), seq));
        }
        if (srcRow.getBoolean("ischargeoffed")) {
            throw new KDBizException(String.format("汇报单%s第%s行已冲销，不能重复冲销。", bill.getString("billno"), seq));
        }
        String entityName = bill.getDataEntityType().getName();
        DynamicObject caBill = BusinessDataServiceHelper.newDynamicObject(entityName);
        // copyFields skips id and seq, so the new bill keeps its own primary key and does not
        // reuse the original's.
        MpdmDyObjUtils.copyFields(bill, caBill);
        caBill.set("ischargeoff", Boolean.TRUE);
        caBill.set("reason", reason);
        caBill.set("cadate", caDate);
        caBill.set("cabookdate", bookdate);
        caBill.set("billstatus", "C");
        DynamicObject caRow = caBill.getDynamicObjectCollection(SUMENTRY).addNew();
        MpdmDyObjUtils.copyFields(srcRow, caRow);
        // The quantity is negated, so an output of 10 is offset by -10.
        caRow.set("qty", srcRow.getBigDecimal("qty").negate());
        // Links the charge-off row to the source row's primary key.
        caRow.set("processentryid", srcRow.getPkValue());
        caRow.set("ischargeoffed", Boolean.FALSE);
        srcRow.set("ischargeoffed", Boolean.TRUE);
        // Saving both bills in one call persists the source row's charged-off flag alongside the
        // new bill, so a repeat call fails the check above.
        SaveServiceHelper.save(new DynamicObject[]{caBill, bill});
    }
}

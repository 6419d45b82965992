/*
 * For a bill entity whose entry holds a replaceplan field, appends a replacement row for each
 * entry row that has a matching plan line, then saves the bills. The new row takes the plan's
 * replacement material and useqty multiplied by replacerate. Plan lines are queried once per plan
 * id and cached in a map for the rest of the call. The result is an empty string on success or an
 * error message.
 */
package kd.bd.mpdm.mservice.replace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按数量替换：单据中带替换方案的分录行，按方案补一行替代物料，数量 = useqty x replacerate
 */
public class ReplaceByQtyServiceImpl {

    /** @return 空串或错误信息 */
    public String replaceByQty(String srcEntityNumber) {
        try {
            // Looks the field up by key among all of the entity's fields. If the entity has no
            // such field the result is null, and the method stops with a message.
            IDataEntityProperty planField = EntityMetadataCache.getDataEntityType(srcEntityNumber).getAllFields().get("replaceplan");
            if (planField == null) {
                return ResManager.loadKDString("单据分录没有替换方案字段。", "ReplaceByQtyServiceImpl_0", "mmc-mpdm-mservice");
            }
            // The parent of the field is the entry that holds it, so the method works whatever
            // that entry is called.
            String entryKey = planField.getParent().getName();
            DynamicObject[] bills = BusinessDataServiceHelper.load(srcEntityNumber, "id",
                    new QFilter(entryKey + ".replaceplan", QCP.large_than, 0L).toArray());
            Map<Long, DynamicObjectCollection> plans = new HashMap<>();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
                // The loop walks a copy because addNew grows the live collection. The rows added
                // here are therefore not visited again, and the collection is not changed while it
                // is being iterated.
                for (DynamicObject row : new ArrayList<>(rows)) {
                    // computeIfAbsent queries each plan id only the first time it appears and
                    // reuses the lines for later rows and bills.
                    for (DynamicObject planRow : plans.computeIfAbsent(row.getLong("replaceplan"), id -> QueryServiceHelper.query(
                            "mpdm_replaceplan", "entryentity.material, entryentity.replacematerial, entryentity.replacerate",
                            new QFilter("id", QCP.equals, id).toArray()))) {
                        // Both sides are primitive long, so == compares the material ids by value.
                        if (planRow.getLong("entryentity.material") == row.getLong("material")) {
                            DynamicObject newRow = rows.addNew();
                            newRow.set("material", planRow.get("entryentity.replacematerial"));
                            // For example, useqty 10 with replacerate 0.5 gives a new row with
                            // useqty 5.0.
                            newRow.set("useqty", row.getBigDecimal("useqty").multiply(planRow.getBigDecimal("entryentity.replacerate")));
                            // Only the first plan line that matches the row's material adds a row.
                            // Any later matching lines are ignored.
                            break;
                        }
                    }
                }
            }
            // All loaded bills are saved in one call, including bills that got no new row.
            SaveServiceHelper.save(bills);
            return "";
        } catch (RuntimeException e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }
}

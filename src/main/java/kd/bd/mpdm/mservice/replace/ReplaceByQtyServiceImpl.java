package kd.bd.mpdm.mservice.replace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按数量替换：单据中带替换方案的分录行，按方案补一行替代物料，数量 = useqty x replacerate
 */
public class ReplaceByQtyServiceImpl {

    private static final String REPLACEPLAN = "replaceplan";

    /** @return 空串或错误信息 */
    public String replaceByQty(String srcEntityNumber) {
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(srcEntityNumber);
            IDataEntityProperty planField = type.getAllFields().get(REPLACEPLAN);
            if (planField == null || planField.getParent() == type) {
                return ResManager.loadKDString("单据分录没有替换方案字段。", "ReplaceByQtyServiceImpl_0", "mmc-mpdm-mservice");
            }
            String entryKey = planField.getParent().getName();
            List<String> copyFields = new ArrayList<>();
            for (IDataEntityProperty field : type.getAllFields().values()) {
                if (field.getParent() == planField.getParent()
                        && !"id".equals(field.getName()) && !"seq".equals(field.getName()) && !REPLACEPLAN.equals(field.getName())) {
                    copyFields.add(field.getName());
                }
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(srcEntityNumber, "id",
                    new QFilter(entryKey + "." + REPLACEPLAN, QCP.large_than, 0L).toArray());
            Map<Long, Map<Long, DynamicObject>> planRows = loadPlanRows(bills, entryKey);
            for (DynamicObject bill : bills) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
                Set<Long> billMaterials = new HashSet<>();
                for (DynamicObject row : rows) {
                    billMaterials.add(row.getLong("material"));
                }
                for (DynamicObject row : new ArrayList<>(rows)) {
                    Map<Long, DynamicObject> byMaterial = planRows.get(row.getLong(REPLACEPLAN));
                    DynamicObject planRow = byMaterial == null ? null : byMaterial.get(row.getLong("material"));
                    // 单据已有替代物料行时不再重复补行
                    if (planRow == null || !billMaterials.add(planRow.getLong("replacematerial"))) {
                        continue;
                    }
                    DynamicObject newRow = rows.addNew();
                    for (String field : copyFields) {
                        newRow.set(field, row.get(field));
                    }
                    newRow.set("material", planRow.get("replacematerial"));
                    newRow.set("useqty", row.getBigDecimal("useqty").multiply(planRow.getBigDecimal("replacerate")));
                }
            }
            SaveServiceHelper.save(bills);
            return "";
        } catch (RuntimeException e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** 方案ID -> 被替换物料 -> 方案分录 */
    private static Map<Long, Map<Long, DynamicObject>> loadPlanRows(DynamicObject[] bills, String entryKey) {
        Set<Object> planIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (row.getLong(REPLACEPLAN) != 0L) {
                    planIds.add(row.getLong(REPLACEPLAN));
                }
            }
        }
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>();
        for (DynamicObject plan : BusinessDataServiceHelper.load("mpdm_replaceplan", "entryentity.material",
                new QFilter("id", QCP.in, planIds).toArray())) {
            Map<Long, DynamicObject> byMaterial = new HashMap<>();
            for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
                byMaterial.putIfAbsent(row.getLong("material"), row);
            }
            result.put(plan.getLong("id"), byMaterial);
        }
        return result;
    }
}

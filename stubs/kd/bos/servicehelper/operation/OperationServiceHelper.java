// Stand-in for the platform: save, delete, submit, audit and unaudit, bill status A (saved), B (submitted), C (audited).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmStore;

public class OperationServiceHelper {

    /** ids may be pks or whole data objects; each one succeeds or gets its own error. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject bill = id instanceof DynamicObject ? (DynamicObject) id : null;
            Object pk = bill != null ? bill.getPkValue() : id;
            try {
                if (bill == null) {
                    DynamicObject[] found = OrmStore.load(type, java.util.Collections.singletonList(id));
                    if (found.length == 0) {
                        throw new IllegalStateException("data " + id + " not found");
                    }
                    bill = found[0];
                }
                operate(operationKey, type, bill);
                result.addSuccessPkId(bill.getPkValue());
            } catch (RuntimeException e) {
                result.addError(pk, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Only the bill status is checked and changed here; no validators or operation plug-ins run,
     * unlike the platform's operations, which run both.
     */
    private static void operate(String operationKey, MainEntityType type, DynamicObject bill) {
        String status = bill.getString("billstatus");
        switch (operationKey) {
            case "save":
                break;
            case "delete":
                if ("C".equals(status)) {
                    throw new IllegalStateException("audited data can not be deleted");
                }
                OrmStore.delete(type, bill.getPkValue());
                return;
            case "submit":
                status = next(status, "A", "B");
                break;
            case "audit":
                status = next(status, "B", "C");
                break;
            case "unaudit":
                status = next(status, "C", "A");
                break;
            default:
                throw new IllegalArgumentException("operation " + operationKey + " is not supported");
        }
        if (type.getProperties().containsKey("billstatus")) {
            bill.set("billstatus", status);
        }
        OrmStore.save(bill);
    }

    private static String next(String status, String from, String to) {
        if (!from.equals(status)) {
            throw new IllegalStateException("bill status " + status + " is not " + from);
        }
        return to;
    }
}

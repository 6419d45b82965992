/*
 * Exercises MaterialPlanServiceImpl's entity check and its generic operations against real tables.
 * isExtistEntity answers whether an entity name is known, bizOperation runs a named operation on
 * bills by id, and saveOperation saves new objects and reports their ids.
 */
package kd.bd.mpdm.mservice.materialplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MaterialPlanOperationTest extends TestBase {
    private final MaterialPlanServiceImpl service = new MaterialPlanServiceImpl();

    @Test
    void entityExistsOnlyWithATable() {
        // A name with a table gives true, an unknown name false.
        assertTrue(service.isExtistEntity("mpdm_materialplan"));
        assertFalse(service.isExtistEntity("mpdm_nosuchentity"));
    }

    @Test
    void auditByIdsAndSaveNewObjects() {
        long orderId = id();
        // The order starts in status B, so audit applies and moves it to C.
        sql("INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus) VALUES (?, ?, 'B')", orderId, "MO" + orderId);
        OperationResult audit = service.bizOperation("audit", "pom_mftorder", new Object[]{orderId});
        assertTrue(audit.isSuccess());
        assertEquals("C", one("select fbillstatus as x from t_pom_mftorder where fid = ?", orderId));
        // Auditing an order that is already audited reports failure in the result rather than
        // throwing.
        assertFalse(service.bizOperation("audit", "pom_mftorder", new Object[]{orderId}).isSuccess());

        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("mpdm_transactproduct");
        type.set("number", "NEW" + orderId);
        OperationResult save = service.saveOperation("save", "mpdm_transactproduct", new DynamicObject[]{type});
        // The new object's id is taken from the success ids, and the row is then read back by that
        // id.
        Object newId = save.getSuccessPkIds().get(0);
        assertEquals("NEW" + orderId, one("select fnumber as x from t_mpdm_transactproduct where fid = ?", newId));
    }
}

/*
 * Checks when SnDeleteDtxServiceImpl.execute calls the serial-number app's two services, reading a
 * CommonParam that holds "entityName" and "ids". One SerialNumberApp object is registered under
 * both service names, so a single list records the calls of both in the order they arrive.
 */
package kd.bd.mpdm.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;

class SnDeleteDtxServiceImplTest extends TestBase {

    /** Plays the serial-number app's two services. */
    public static class SerialNumberApp {
        /**
         * Each entry holds one call's arguments; the assertions read them by position, so
         * handleSNByBillOperate is expected to be called before deleteRelationByBillIds.
         */
        final List<Object[]> calls = new ArrayList<>();

        public void handleSNByBillOperate(String entity, String op, List<Long> ids) {
            calls.add(new Object[]{entity, op, ids});
        }

        public void deleteRelationByBillIds(String entity, Object[] ids) {
            calls.add(new Object[]{entity, ids});
        }
    }

    @Test
    void deleteReachesBothSerialNumberServices() throws Exception {
        SerialNumberApp app = new SerialNumberApp();
        // The same object serves both names, so the order of calls across the two services shows
        // up in one list.
        DispatchServiceHelper.register("scmc", "sbs", "SerialNumberService", app);
        DispatchServiceHelper.register("scmc", "sbs", "BillSNRelationService", app);
        CommonParam param = new CommonParam();
        param.put("entityName", "im_purinbill");
        // There are no ids yet, so this run must reach neither service.
        new SnDeleteDtxServiceImpl().execute(param, null);
        param.put("ids", Arrays.asList(7L, 8L));
        // Ids are now present but the entity name is empty, which must also make no call, as the
        // assertion below checks.
        param.put("entityName", "");
        new SnDeleteDtxServiceImpl().execute(param, null);
        assertEquals(0, app.calls.size());

        param.put("entityName", "im_purinbill");
        new SnDeleteDtxServiceImpl().execute(param, null);
        assertArrayEquals(new Object[]{"im_purinbill", "delete", Arrays.asList(7L, 8L)}, app.calls.get(0));
        // The relation service gets the same ids as an Object[], not as the List the first service
        // got.
        assertArrayEquals(new Object[]{"im_purinbill", new Object[]{7L, 8L}}, app.calls.get(1));
    }
}

/*
 * Checks the application starters. The node starter must bring up the POM app it finds and take it
 * down again on stop. MpdmAppStarter must fill every static SDK slot of MpdmInitializer with the
 * matching implementation class.
 */
package kd.bd.mpdm.mservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.mservice.appstart.MpdmAppStarter;
import kd.bd.mpdm.mservice.sdk.impl.MatReplacePlanSDKServiceImpl;
import kd.bd.mpdm.mservice.sdk.impl.PlanScopeHelperSDKServiceImpl;
import kd.bd.mpdm.mservice.sdk.impl.ProgrammeSDKServiceImpl;
import kd.bd.mpdm.mservice.sdk.impl.ReplaceByQtySDKServiceImpl;
import kd.bd.mpdm.mservice.sdk.impl.TransactionTypeSDKServiceImpl;
import kd.mmc.pom.mservice.appstart.PomAppStarter;
import kd.sdk.mmc.mpdm.MpdmInitializer;

class StartersTest extends TestBase {

    @Test
    void nodeStarterStartsTheAppsFoundAndStopsThem() throws Exception {
        MpdmNodeAppServiceStarter starter = new MpdmNodeAppServiceStarter();
        starter.start();
        // Polls up to 100 times at 50 ms, about 5 seconds, until the POM started flag is set, so
        // the assertions do not race the start.
        for (int i = 0; i < 100 && !PomAppStarter.started; i++) {
            Thread.sleep(50);
        }
        assertTrue(starter.isStarted());
        assertTrue(PomAppStarter.started);
        Thread.sleep(200);
        starter.stop();
        // Stopping the node starter is expected to reset the POM app's started flag.
        assertFalse(PomAppStarter.started);
    }

    @Test
    void appStarterFillsEverySdkSlot() {
        // start is called directly, and each field is then checked by its type, not only for being
        // non-null.
        new MpdmAppStarter().start();
        assertTrue(MpdmInitializer.iplanScopeHelperSDKService instanceof PlanScopeHelperSDKServiceImpl);
        assertTrue(MpdmInitializer.iprogrammeSDKService instanceof ProgrammeSDKServiceImpl);
        assertTrue(MpdmInitializer.iMatReplacePlanSDKService instanceof MatReplacePlanSDKServiceImpl);
        assertTrue(MpdmInitializer.iReplaceByQtySDKService instanceof ReplaceByQtySDKServiceImpl);
        assertTrue(MpdmInitializer.iTransactionTypeSDKService instanceof TransactionTypeSDKServiceImpl);
    }
}

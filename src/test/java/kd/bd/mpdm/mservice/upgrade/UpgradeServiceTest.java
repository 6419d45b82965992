/*
 * Runs upgrade services' afterExecuteSqlWithResult and inspects the rows they write. Temporary
 * check constraints force one step to fail so that partial runs and reruns can be compared.
 * presets lists each mpdm_ entity preset for org 100000 with its row count.
 */
package kd.bd.mpdm.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.common.consts.MmcAppIdConst;
import kd.bd.mpdm.common.consts.MmcPermItemConst;
import kd.bd.mpdm.mservice.upgrade.permission.PermissionItemUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class UpgradeServiceTest extends TestBase {

    private static String presets() {
        // Entity and count are joined, e.g. "mpdm_pmroffset6,mpdm_staterule14", in entity order.
        return (String) one("select listagg(e || n, ',') within group (order by e) as x from (select fentity e, count(*) n"
                + " from t_bd_ctrlorguserange where forgid = 100000 and fentity like 'mpdm_%' group by fentity)");
    }

    @Test
    void presetIdsToOrgAndStopAtFirstFailedStep() {
        assertTrue(new PmroffsetUpgradeService().afterExecuteSqlWithResult("1", "1", "scm", "a.sql").isSuccess());
        StateSchemePreInsUpgradeService state = new StateSchemePreInsUpgradeService();
        // Blocks mpdm_statestrategy rows, so the state service fails partway.
        sql("alter table t_bd_ctrlorguserange add constraint ck_reject check (fentity <> 'mpdm_statestrategy')");
        boolean failedRun = state.afterExecuteSqlWithResult("1", "1", "scm", "a.sql").isSuccess();
        sql("alter table t_bd_ctrlorguserange drop constraint ck_reject");
        // The failed run reports false; staterule's 14 rows stay, and nothing is written for
        // statescheme or statestrategy.
        assertEquals("false mpdm_pmroffset6,mpdm_staterule14", failedRun + " " + presets());
        // The rerun succeeds without duplicating: 6 and 14 stay, and scheme and strategy get 2
        // each.
        assertTrue(state.afterExecuteSqlWithResult("1", "1", "scm", "a.sql").isSuccess());
        assertEquals("mpdm_pmroffset6,mpdm_staterule14,mpdm_statescheme2,mpdm_statestrategy2", presets());
    }

    @Test
    void copiesRoleGrantsOrFailsWithProcessText() {
        PermissionItemUpgradeService svc = new PermissionItemUpgradeService();
        svc.afterExecuteSqlWithResult("1", "1", "sys", "a.sql"); // creates the grants table
        String role = "r" + id();
        // A role's grant of ITEM_GENERATE on im_mdc_backflushform; the service is expected to
        // derive further grants from it.
        sql("insert into t_perm_rolepermdetail values (?, ?, 'im_mdc_backflushform', ?)", role, MmcAppIdConst.APP_IM,
                MmcPermItemConst.ITEM_GENERATE);
        // Blocks sfc_manftech grants, so the copy fails and its error text names "row 5: ".
        sql("alter table t_perm_rolepermdetail add constraint ck_reject check (fentityid <> 'sfc_manftech')");
        UpgradeResult failed = svc.afterExecuteSqlWithResult("1", "1", "sys", "a.sql");
        sql("alter table t_perm_rolepermdetail drop constraint ck_reject");
        assertTrue(!failed.isSuccess() && failed.getErrorInfo().contains("row 5: "), failed.getErrorInfo());
        assertTrue(svc.afterExecuteSqlWithResult("1", "1", "sys", "a.sql").isSuccess());
        // After the rerun the role holds 5 grants of ITEM_BACK_FLUSH.
        assertEquals(5L, one("select count(*) as x from t_perm_rolepermdetail where froleid = ? and fpermitemid = ?", role,
                MmcPermItemConst.ITEM_BACK_FLUSH));
    }
}

package kd.bd.mpdm.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;

class UpgradeServiceTest extends TestBase {

    private static String presets() {
        return (String) one("select listagg(e || n, ',') within group (order by e) as x from (select fentity e, count(*) n"
                + " from t_bd_ctrlorguserange where forgid = 100000 and fentity like 'mpdm_%' group by fentity)");
    }

    @Test
    void presetIdsToOrgAndStopAtFirstFailedStep() {
        assertTrue(new PmroffsetUpgradeService().afterExecuteSqlWithResult("1", "1", "scm", "a.sql").isSuccess());
        StateSchemePreInsUpgradeService state = new StateSchemePreInsUpgradeService();
        sql("alter table t_bd_ctrlorguserange add constraint ck_issue3 check (fentity <> 'mpdm_statestrategy')");
        boolean failedRun = state.afterExecuteSqlWithResult("1", "1", "scm", "a.sql").isSuccess();
        sql("alter table t_bd_ctrlorguserange drop constraint ck_issue3");
        assertEquals("false mpdm_pmroffset6,mpdm_staterule14", failedRun + " " + presets());
        assertTrue(state.afterExecuteSqlWithResult("1", "1", "scm", "a.sql").isSuccess());
        assertEquals("mpdm_pmroffset6,mpdm_staterule14,mpdm_statescheme2,mpdm_statestrategy2", presets());
    }
}

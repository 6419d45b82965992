package kd.bd.mpdm.mservice.upgrade.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.TestBase;
import kd.bd.mpdm.common.consts.MmcAppIdConst;
import kd.bd.mpdm.common.consts.MmcPermItemConst;
import kd.bos.service.upgrade.UpgradeResult;

class PermissionItemUpgradeServiceTest extends TestBase {

    @Test
    void copiesRoleGrantsOrFailsWithProcessText() {
        PermissionItemUpgradeService svc = new PermissionItemUpgradeService();
        assertTrue(svc.afterExecuteSqlWithResult("1", "1", "sys", "a.sql").isSuccess());
        String role = "r" + id();
        sql("insert into t_perm_rolepermdetail values (?, ?, 'im_mdc_backflushform', ?)", role, MmcAppIdConst.APP_IM,
                MmcPermItemConst.ITEM_GENERATE);
        sql("alter table t_perm_rolepermdetail add constraint ck_issue3 check (fentityid <> 'sfc_manftech')");
        UpgradeResult failed = svc.afterExecuteSqlWithResult("1", "1", "sys", "a.sql");
        sql("alter table t_perm_rolepermdetail drop constraint ck_issue3");
        assertTrue(!failed.isSuccess() && failed.getErrorInfo().contains("row 5: "), failed.getErrorInfo());
        assertTrue(svc.afterExecuteSqlWithResult("1", "1", "sys", "a.sql").isSuccess());
        assertEquals(5L, one("select count(*) as x from t_perm_rolepermdetail where froleid = ? and fpermitemid = ?", role,
                MmcPermItemConst.ITEM_BACK_FLUSH));
    }
}

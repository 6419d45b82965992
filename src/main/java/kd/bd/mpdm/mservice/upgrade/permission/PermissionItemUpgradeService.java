/*
 * Migrates permission items during an upgrade. A fixed table pairs one app, entity and permission
 * item with a second app, entity and item, and AppendPermBySureAppEntPermItemUtil.upgrade applies
 * the whole table in one call. The util's PermResult decides success, and on failure the progress
 * text it wrote into a StringBuilder becomes the error info. An exception thrown inside the try is
 * caught, logged with its stack trace and reported as a failed result instead of propagating.
 */
package kd.bd.mpdm.mservice.upgrade.permission;

import java.util.Arrays;
import java.util.List;

import kd.bd.mpdm.common.consts.MmcAppIdConst;
import kd.bd.mpdm.common.consts.MmcPermItemConst;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class PermissionItemUpgradeService implements IUpgradeService {

    /**
     * Used only in the catch block, to record the full stack trace when the util call throws.
     */
    private static final Log logger = LogFactory.getLog(PermissionItemUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String currentVersion, String iteration, String databaseId, String sqlFileName) {
        // Each row holds seven values in the same order: an app id, an entity number and a
        // permission item, then a second app id, entity number and item, and a last value that is
        // null in every row. One source can feed several targets. For example, the
        // im_mdc_backflushform ITEM_GENERATE item appears in five rows, one each for
        // im_mdc_mftmanuinbill, im_mdc_mftreturnbill, pom_mftorderreport, sfc_processreportbill
        // and sfc_manftech with ITEM_BACK_FLUSH. In rows whose two entities are the same, such as
        // pom_mftorder, a new item is paired with an existing one on that entity. The entity
        // mpdm_transactproduct has a separate row under each of four apps. Arrays.asList returns a
        // fixed-size list backed by this array.
        List<Object[]> old2NewPermMapList = Arrays.asList(
            new Object[][]{
                {MmcAppIdConst.APP_IM, "im_mdc_backflushform", MmcPermItemConst.ITEM_GENERATE, MmcAppIdConst.APP_IM, "im_mdc_mftmanuinbill", MmcPermItemConst.ITEM_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_backflushform", MmcPermItemConst.ITEM_GENERATE, MmcAppIdConst.APP_IM, "im_mdc_mftreturnbill", MmcPermItemConst.ITEM_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_backflushform", MmcPermItemConst.ITEM_GENERATE, MmcAppIdConst.APP_POM, "pom_mftorderreport", MmcPermItemConst.ITEM_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_backflushform", MmcPermItemConst.ITEM_GENERATE, MmcAppIdConst.APP_SFC, "sfc_processreportbill", MmcPermItemConst.ITEM_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_backflushform", MmcPermItemConst.ITEM_GENERATE, MmcAppIdConst.APP_SFC, "sfc_manftech", MmcPermItemConst.ITEM_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_backflushform", MmcPermItemConst.ITEM_UN_BACK_FLUSH, MmcAppIdConst.APP_SFC, "sfc_manftech", MmcPermItemConst.ITEM_UN_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_propbackflushform", MmcPermItemConst.ITEM_GENERATE, MmcAppIdConst.APP_IM, "im_mdc_mftmanuinbill", MmcPermItemConst.ITEM_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_propbackflushform", MmcPermItemConst.ITEM_GENERATE, MmcAppIdConst.APP_IM, "im_mdc_mftreturnbill", MmcPermItemConst.ITEM_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_propbackflushform", MmcPermItemConst.ITEM_GENERATE, MmcAppIdConst.APP_PROP, "prop_mftorderreport", MmcPermItemConst.ITEM_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_propbackflushform", MmcPermItemConst.ITEM_GENERATE, MmcAppIdConst.APP_PROP, "prop_processreportbill", MmcPermItemConst.ITEM_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_mftmanuinbill", "4715a0df000000ac", MmcAppIdConst.APP_IM, "im_mdc_mftmanuinbill", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null},
                {MmcAppIdConst.APP_IM, "im_mdc_mftreturnbill", "4715a0df000000ac", MmcAppIdConst.APP_IM, "im_mdc_mftreturnbill", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null},
                {MmcAppIdConst.APP_PROP, "prop_mftorderreport", "4715a0df000000ac", MmcAppIdConst.APP_PROP, "prop_mftorderreport", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null},
                {MmcAppIdConst.APP_PROP, "prop_processreportbill", "4715a0df000000ac", MmcAppIdConst.APP_PROP, "prop_processreportbill", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null},
                {MmcAppIdConst.APP_POM, "pom_mftorderreport", "4715a0df000000ac", MmcAppIdConst.APP_POM, "pom_mftorderreport", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null},
                {MmcAppIdConst.APP_SFC, "sfc_processreportbill", "4715a0df000000ac", MmcAppIdConst.APP_SFC, "sfc_processreportbill", MmcPermItemConst.ITEM_UPDATE_BACK_FLUSH, null},

                {MmcAppIdConst.APP_POM, "pom_mftorder", "47150e89000000ac", MmcAppIdConst.APP_POM, "pom_mftorder", MmcPermItemConst.ITEM_MRP_CPS, null},
                {MmcAppIdConst.APP_POM, "pom_mftorder", "4715a0df000000ac", MmcAppIdConst.APP_POM, "pom_mftorder", MmcPermItemConst.ITEM_PLAN_CONFIRM, null},
                {MmcAppIdConst.APP_POM, "pom_mftorder", "4715a0df000000ac", MmcAppIdConst.APP_POM, "pom_mftorder", MmcPermItemConst.ITEM_MOD_TRANSMIT_TIME, null},
                {MmcAppIdConst.APP_POM, "pom_mftorder", "4715a0df000000ac", MmcAppIdConst.APP_POM, "pom_mftorder", MmcPermItemConst.ITEM_MOD_CLOSE_TIME, null},
                {MmcAppIdConst.APP_PROP, "prop_mftorder", "4715a0df000000ac", MmcAppIdConst.APP_PROP, "prop_mftorder", MmcPermItemConst.ITEM_PLAN_CONFIRM, null},
                {MmcAppIdConst.APP_PROP, "prop_mftorder", "4715a0df000000ac", MmcAppIdConst.APP_PROP, "prop_mftorder", MmcPermItemConst.ITEM_MOD_TRANSMIT_TIME, null},
                {MmcAppIdConst.APP_PROP, "prop_mftorder", "4715a0df000000ac", MmcAppIdConst.APP_PROP, "prop_mftorder", MmcPermItemConst.ITEM_MOD_CLOSE_TIME, null},
                {MmcAppIdConst.APP_PROP, "prop_mftorder", "4715a0df000000ac", MmcAppIdConst.APP_PROP, "prop_mftorder", MmcPermItemConst.ITEM_MOD_BOOK_DATE_POM, null},
                {MmcAppIdConst.APP_POM, "pom_xmftstock", "4715a0df000000ac", MmcAppIdConst.APP_POM, "pom_xmftstock", "47156aff000000ac", null},

                {MmcAppIdConst.APP_MPDM, "mpdm_transactproduct", "4715a0df000000ac", MmcAppIdConst.APP_MPDM, "mpdm_transactproduct", MmcPermItemConst.ITEM_SET_DEFAULT, null},
                {MmcAppIdConst.APP_FMM, "mpdm_transactproduct", "4715a0df000000ac", MmcAppIdConst.APP_FMM, "mpdm_transactproduct", MmcPermItemConst.ITEM_SET_DEFAULT, null},
                {MmcAppIdConst.APP_PROP, "mpdm_transactproduct", "4715a0df000000ac", MmcAppIdConst.APP_PROP, "mpdm_transactproduct", MmcPermItemConst.ITEM_SET_DEFAULT, null},
                {MmcAppIdConst.APP_OM, "mpdm_transactproduct", "4715a0df000000ac", MmcAppIdConst.APP_OM, "mpdm_transactproduct", MmcPermItemConst.ITEM_SET_DEFAULT, null},
            }
        );
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning before any work starts, and no later line changes it, so it
        // stays warning on success, failure or exception.
        result.setEl("warning");
        try {
            // On success this start message remains the log text; the failure branch overwrites it
            // with the finish message.
            result.setLog("Permission item upgrade service starts.");
            StringBuilder processInfo = new StringBuilder();
            // The util appends its progress text to processInfo, which is read only when the
            // returned PermResult is not ok.
            PermResult upgradeResult = AppendPermBySureAppEntPermItemUtil.upgrade(old2NewPermMapList, processInfo);
            // Success depends only on the PermResult isOk flag, and nothing else is checked.
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // The util's accumulated progress text becomes the error info, so callers see why
                // the mapping failed.
                result.setErrorInfo(processInfo.toString());
                result.setLog("Permission item upgrade service finish.");
            }
        } catch (Exception e) {
            // The exception message becomes the error info shown to the framework, while the
            // logger gets a fixed prefix plus the stack trace text and the exception itself.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "An exception occurred in the permission item upgrade service.";
            logger.error(errorInfo + ExceptionUtils.getExceptionStackTraceMessage(e), e);
        }
        // The result is returned on every path that reaches this line, and its success flag is set
        // by whichever branch ran.
        return result;
    }
}

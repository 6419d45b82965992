/*
 * Runs after the schema SQL script succeeds and presets control org use range data for the
 * mpdm_pmroffset entity and its table through BaseDataServiceHelper. The helper's UpgradeResult
 * becomes the upgrade outcome.
 */
package kd.bd.mpdm.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PmroffsetUpgradeService implements IUpgradeService {

    /**
     * 执行数据库schema矫正脚本成功后触发.
     *
     * @param ver 新版本号
     * @param iteration 迭代
     * @param dbKey 数据源id
     * @param sqlFileName sql文件名
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String entityNumber = "mpdm_pmroffset";
        String tableName = "t_mpdm_pmroffset";
        // Six preset record ids are keys, and every key maps to the same org value 100000L.
        Map<Long, Long> dataOrgMap = new HashMap<>(6);
        dataOrgMap.put(2458785836586618880L, 100000L);
        dataOrgMap.put(2462536540904105984L, 100000L);
        dataOrgMap.put(2462535196638062592L, 100000L);
        dataOrgMap.put(2468888875104342016L, 100000L);
        dataOrgMap.put(2468886502277517312L, 100000L);
        dataOrgMap.put(2468887827014882304L, 100000L);
        boolean isTree = false;
        // Success or failure from the helper is returned unaltered, so the upgrade framework sees
        // any failure directly.
        return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber, tableName, dataOrgMap, isTree);
    }
}

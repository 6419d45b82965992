/*
 * Presets control org use range data for three material processing state entities after the schema
 * SQL runs: first the migration rules, then the control strategies, then the schemes. Each step
 * calls BaseDataServiceHelper with its entity number, its table name and a map from preset record
 * ids to the org value 100000L. A failed result stops the chain and is returned, so a later entity
 * is only touched once every earlier one has succeeded.
 */
package kd.bd.mpdm.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 升级服务：物料处理状态迁移规则、控制策略、方案预置数据初始化
 *
 */
public class StateSchemePreInsUpgradeService implements IUpgradeService {

    /**
     * 执行数据库schema矫正脚本成功后触发.
     *
     * @param version current version number
     * @param iteration current iteration
     * @param dbKey string - 数据源id
     * @param sqlFileName   schema矫正的sql脚本文件名。
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String version, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result;
        // 物料处理状态迁移规则:预置授权组织
        result = this.presetStateRule(dbKey);
        // If the rule step fails, the strategy and scheme steps never run.
        if(!result.isSuccess()){
            return result;
        }
        // 物料处理状态控制策略:预置授权组织
        result = this.presetStateStrategy(dbKey);
        // Same guard as above, so a failed strategy step leaves the schemes untouched.
        if(!result.isSuccess()){
            return result;
        }
        // 物料处理状态方案:预置授权组织
        result = this.presetStateScheme(dbKey);
        // When the first two steps succeed, the overall outcome is whatever the scheme step
        // returns.
        return result;
    }


    /**
     * Presets fourteen migration rule record ids on mpdm_staterule and t_mpdm_staterule, each
     * mapped to 100000L, and returns the helper's result for the caller to check.
     */
    private UpgradeResult presetStateRule(String dbKey) {
        String entityNumber = "mpdm_staterule";
        String tableName = "t_mpdm_staterule";
        Map<Long, Long> dataOrgMap = new HashMap<>(16);
        dataOrgMap.put(2485001712310428672L, 100000L);
        dataOrgMap.put(2485027651740369920L, 100000L);
        dataOrgMap.put(2485007608151409664L, 100000L);
        dataOrgMap.put(2485028062740218880L, 100000L);
        dataOrgMap.put(2485008136851694592L, 100000L);
        dataOrgMap.put(2485060395547624448L, 100000L);
        dataOrgMap.put(2485008794107642880L, 100000L);
        dataOrgMap.put(2485061731819201536L, 100000L);
        dataOrgMap.put(2485009188766483456L, 100000L);
        dataOrgMap.put(2485062006151848960L, 100000L);
        dataOrgMap.put(2366845121393184768L, 100000L);
        dataOrgMap.put(2485009544141349888L, 100000L);
        dataOrgMap.put(2485062254681138176L, 100000L);
        dataOrgMap.put(2487158305978328064L, 100000L);
        boolean isTree = false;
        return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber, tableName, dataOrgMap, isTree);
    }

    /**
     * Presets two control strategy record ids on mpdm_statestrategy and its table, both mapped to
     * 100000L.
     */
    private UpgradeResult presetStateStrategy(String dbKey) {
        String entityNumber = "mpdm_statestrategy";
        String tableName = "t_mpdm_statestrategy";
        Map<Long, Long> dataOrgMap = new HashMap<>(4);
        dataOrgMap.put(2485065013342110720L, 100000L);
        dataOrgMap.put(2485065334768403456L, 100000L);
        boolean isTree = false;
        return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber, tableName, dataOrgMap, isTree);
    }

    /**
     * Presets two scheme record ids on mpdm_statescheme and its table, both mapped to 100000L, and
     * returns the last result of the chain.
     */
    private UpgradeResult presetStateScheme(String dbKey) {
        String entityNumber = "mpdm_statescheme";
        String tableName = "t_mpdm_statescheme";
        Map<Long, Long> dataOrgMap = new HashMap<>(4);
        dataOrgMap.put(2485062927355347968L, 100000L);
        dataOrgMap.put(2485067005812671488L, 100000L);
        boolean isTree = false;
        return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber, tableName, dataOrgMap, isTree);
    }

}

/*
 * Exposes material-plan services: a metadata check for whether an entity design exists, thin
 * wrappers that run a named operation with default options, and an attribute sync. The sync loads
 * each mpdm_materialplan record whose id is a key of the request map. It adjusts each record's
 * materialattr according to the creating organisation's sync setting, then lets an extension
 * plugin modify the batch. It saves everything in one save operation and reports the saved ids
 * plus a map of errors by id.
 */
package kd.bd.mpdm.mservice.materialplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.custom.ext.IMaterialplanAttrSyncExt;
import kd.bd.mpdm.business.materialplan.MaterialPlanServiceHelper;
import kd.bd.mpdm.mservice.api.materialplan.IMatertialPlanService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class MaterialPlanServiceImpl implements IMatertialPlanService {

    /**
     * Returns true only when the metadata table has a row for this number and its fid is
     * non-blank; try-with-resources closes the data set on every path.
     */
    @Override
    public boolean isExtistEntity(String entityId){
        String sql = "select fid from T_META_ENTITYDESIGN where fnumber = ?";
        try (DataSet dataSet = DB.queryDataSet(MaterialPlanServiceImpl.class.getSimpleName(), DBRoute.meta, sql,
                new Object[] { entityId })) {

            if (!dataSet.hasNext()) {
                return false;
            }
            Row row = dataSet.next();
            String fid = row.getString("fid");
            if (StringUtils.isBlank(fid)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public OperationResult bizOperation(String operationKey, String entityNumber, Object[] ids) {
        // Both wrappers create a fresh default OperateOption per call, so no options carry over
        // between calls.
        OperateOption option = OperateOption.create();
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
    }

    @Override
    public OperationResult saveOperation(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        OperateOption option = OperateOption.create();
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
    }

    @Override
    public Map<String, Object> materialPlanAttrSync(Map<Long, String> updateMaterialIdAttrMap) {
        // The result holds two keys: successIds from the save, and errorMap from id to message,
        // which stays empty when the save succeeds.
        Map<String, Object> result = new HashMap<String, Object>(2);
        Map<Long, String> errorMap = new HashMap<>(updateMaterialIdAttrMap.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("mpdm_materialplan");
        DynamicObject[] datas = BusinessDataServiceHelper
                .load(updateMaterialIdAttrMap.keySet().toArray(new Object[] {}), dataEntityType);
        List<DynamicObject> updateDatas = new ArrayList<>(16);
        // Each loaded record joins the save batch even when updateMaterialattr leaves it
        // unchanged.
        for (DynamicObject data : datas) {
            Long createorgId = MaterialPlanServiceHelper.getDataId(data.get("createorg"));
            String intMaterialAttrSync = MaterialPlanServiceHelper.getIntMaterialAttrSync(createorgId);
            String materialattr = data.getString("materialattr");
            // 非C类物料或获取失败+用户修改成C
            updateMaterialattr(data, intMaterialAttrSync, materialattr, updateMaterialIdAttrMap);
            updateDatas.add(data);
        }
        // 外部插件可以对计划组织物料属性信息进行设置
        PluginProxy<IMaterialplanAttrSyncExt> pluginProxy = PluginProxy.create(null, IMaterialplanAttrSyncExt.class,
                "MATERIALPLAN_ATTR_SYNC", null);
        // The plugin receives the same list that is saved next, so values it sets on those records
        // are persisted.
        if (pluginProxy != null) {
            pluginProxy.callReplace(ext -> {
                ext.setMaterialplanDefValues(updateDatas);
                return null;
            });
        }
        OperationResult or = OperationServiceHelper.executeOperate("save", "mpdm_materialplan",
                updateDatas.toArray(new DynamicObject[0]), OperateOption.create());
        List<Object> successPkIds = or.getSuccessPkIds();
        result.put("successIds", successPkIds);
        // 如果有错误的则保存错误信息
        if (!or.isSuccess()) {
            StringBuilder error = new StringBuilder();
            error.append(
                    ResManager.loadKDString("计划信息同步物料属性保存失败：", "PlanOrderHelper_9", "mpscmm-msplan-business"));
            if (StringUtils.isNotBlank(or.getMessage())) {
                error.append(or.getMessage());
            }
            List<IOperateInfo> allErrors = or.getAllErrorOrValidateInfo();
            // Without per-record details, every requested id missing from successPkIds gets the
            // operation's overall message.
            if (allErrors == null || allErrors.size() == 0) {
                String errorStr = or.getMessage();
                for (Long id : updateMaterialIdAttrMap.keySet()) {
                    if (successPkIds.contains(id)) {
                        continue;
                    }
                    errorMap.put(id, errorStr);
                }
            } else {
                // Otherwise each error is attached to its record's id. The first message for an id
                // is prefixed with the localized header plus the overall message, and later ones
                // for the same id are appended, each followed by \n\r.
                for (IOperateInfo info : allErrors) {
                    Object pkValue = info.getPkValue();
                    if (successPkIds.contains(pkValue)) {
                        continue;
                    }
                    // Primary keys are parsed from their string form, so the map is keyed by Long
                    // whatever type the operation reports.
                    Long errorId = Long.valueOf(pkValue.toString());
                    StringBuilder infoerror = new StringBuilder();
                    String errorMessage = errorMap.get(errorId);
                    if (StringUtils.isNotBlank(errorMessage)) {
                        errorMap.put(errorId, infoerror.append(errorMessage).append(info.getMessage()).append("\n\r").toString());
                        continue;
                    }
                    errorMap.put(errorId, infoerror.append(error).append(info.getMessage()).append("\n\r").toString());
                }
            }
        }
        result.put("errorMap", errorMap);
        return result;
    }

    // 将物料属性根据参数与界面选择进行更新
    private void updateMaterialattr(DynamicObject data, String intMaterialAttrSync, String materialattr,
            Map<Long, String> updateMaterialIdAttrMap) {
        // 已经是C只单据保存的是B,不更新
        if ("10060".equals(materialattr) && "B".equals(intMaterialAttrSync)) {
            // Leaves the record entirely untouched, including supplynetwork.
            return;// PASS
        }
        // Records at "10060" whose organisation setting is not "B" lose their supplynetwork, even
        // if no new attribute is applied below.
        if ("10060".equals(materialattr)) {
            data.set("supplynetwork", null);// 供应网络
        }
        Long id = data.getLong("id");
        // The requested value is looked up by the record's own id, and a blank or "10060" request
        // keeps the current attribute. Example: current "10060", setting "A", request "X" clears
        // supplynetwork and sets materialattr to "X".
        String newMaterialattr = updateMaterialIdAttrMap.get(id);
        // 如果界面选择C无法保存,后台也选择C不用进行赋值
        if (StringUtils.isBlank(newMaterialattr) || "10060".equals(newMaterialattr)) {
            return;// PASS
        }
        data.set("materialattr", newMaterialattr);// 物料属性
    }
}

package kd.bd.mpdm.mservice.api.materialplan;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 物料计划信息服务
 */
public interface IMatertialPlanService {

    /** 实体是否存在 */
    boolean isExtistEntity(String entityId);

    /** 按ID执行操作 */
    OperationResult bizOperation(String operationKey, String entityNumber, Object[] ids);

    /** 按数据包执行操作 */
    OperationResult saveOperation(String operationKey, String entityNumber, DynamicObject[] dataEntities);

    /** 计划信息同步物料属性 */
    Map<String, Object> materialPlanAttrSync(Map<Long, String> updateMaterialIdAttrMap);
}

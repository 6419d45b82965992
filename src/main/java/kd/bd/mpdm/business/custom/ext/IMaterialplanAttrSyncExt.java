package kd.bd.mpdm.business.custom.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划信息同步物料属性扩展：可设置计划信息默认值
 */
public interface IMaterialplanAttrSyncExt {

    /** 设置计划信息默认值 */
    void setMaterialplanDefValues(List<DynamicObject> materialplans);
}

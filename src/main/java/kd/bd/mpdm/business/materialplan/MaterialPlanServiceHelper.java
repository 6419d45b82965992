/*
 * Small helpers for plan data. getDataId turns a reference object or raw value into a long id.
 * getIntMaterialAttrSync reads one mpdm app parameter for an org and turns any read failure into
 * null.
 */
package kd.bd.mpdm.business.materialplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 计划信息辅助方法
 */
public class MaterialPlanServiceHelper {
    private static final Log logger = LogFactory.getLog(MaterialPlanServiceHelper.class);

    private static final String APP_MPDM = "mpdm";
    /** 应用参数：计划信息同步物料属性（A/B） */
    private static final String PARAM_INT_MATERIAL_ATTR_SYNC = "intmaterialattrsync";

    /**
     * 取数据的 id：引用对象取其主键，数值直接取值，空为 0
     */
    public static Long getDataId(Object data) {
        // Examples: an object whose primary key is 100 gives 100; the string "123" gives 123; null
        // data or a null key gives 0. A non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        Object id = data instanceof DynamicObject ? ((DynamicObject) data).getPkValue() : data;
        if (id == null) {
            return 0L;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }

    /**
     * 组织的计划信息同步物料属性参数（A/B），无法读取时返回 null
     */
    public static String getIntMaterialAttrSync(Long orgId) {
        try {
            Object value = SystemParamServiceHelper.loadAppParameterFromCache(APP_MPDM, orgId, PARAM_INT_MATERIAL_ATTR_SYNC);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            logger.warn("getIntMaterialAttrSync error, orgId=" + orgId, e);
            return null;
        }
    }
}

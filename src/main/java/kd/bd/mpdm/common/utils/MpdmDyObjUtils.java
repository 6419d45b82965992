package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

/**
 * 动态对象工具
 */
public class MpdmDyObjUtils {

    /**
     * 字段的查询路径：单据头字段为字段名，分录字段为“分录标识.字段名”
     */
    public static String getFieldPath(String field, IDataEntityType parent) {
        if (parent == null || parent instanceof MainEntityType) {
            return field;
        }
        return parent.getName() + "." + field;
    }
}

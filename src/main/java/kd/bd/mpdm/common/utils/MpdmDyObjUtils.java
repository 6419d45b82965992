/*
 * Reflects over dynamic object metadata to build query field paths and to copy matching
 * properties.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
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
        // A null parent or a main entity type means a header field, so the name is used without a
        // prefix. For example, "qty" under entry "sumentry" becomes "sumentry.qty".
        if (parent == null || parent instanceof MainEntityType) {
            return field;
        }
        return parent.getName() + "." + field;
    }

    /**
     * 复制同名字段（主键、行号除外）
     */
    public static void copyFields(DynamicObject src, DynamicObject target) {
        // Iterates over the target's properties, so fields that exist only in the source are
        // ignored.
        for (String name : target.getDataEntityType().getProperties().keySet()) {
            if (!"id".equals(name) && !"seq".equals(name) && src.containsProperty(name)) {
                target.set(name, src.get(name));
            }
        }
    }
}

/*
 * Reads transaction types of entity mpdm_transactproduct through the cached loader. The single-row
 * lookups delegate to the filter-based one.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 事务类型（mpdm_transactproduct）缓存查询
 */
public class TransactionTypeQueryHelper {

    /** 按ID集合获取事务类型：ID -> 事务类型 */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> set) {
        return BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct", "id", new QFilter("id", QCP.in, set).toArray());
    }

    /** 按ID获取事务类型，无则为null */
    public static DynamicObject getDataCacheByID(Object id) {
        return getSingleDataCacheByQFilter(new QFilter("id", QCP.equals, id).toArray());
    }

    /** 按条件获取单一的事务类型（多条时取第一条），无则为null */
    public static DynamicObject getSingleDataCacheByQFilter(QFilter[] qFilters) {
        // Picks the first value in the iteration order of the map returned by the cached loader.
        // An empty result gives null.
        return BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct", "id", qFilters).values().stream().findFirst().orElse(null);
    }
}

package kd.sdk.mmc.mpdm;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * mpdm-提供各单据获取事务类型服务
 */
public interface ITransactionTypeSDKService {

    /** 按ID集合获取事务类型数据 */
    Map<Object, DynamicObject> getDataCacheBySet(Set<Object> set);

    /** 按ID获取事务类型数据 */
    DynamicObject getDataCacheByID(Object id);

    /** 按条件获取单一的事务类型数据 */
    DynamicObject getSingleDataCacheByQFilter(QFilter[] qFilters);
}

/*
 * Serves transaction type records to bills by calling static TransactionTypeQueryHelper methods
 * directly, so unlike the sibling SDK classes it creates no service object. Lookups by a set of
 * ids, by a single id or by a filter array each return exactly what the helper returns.
 */
package kd.bd.mpdm.mservice.sdk.impl;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.mmc.mpdm.ITransactionTypeSDKService;

/**
 * mpdm-提供各单据获取事务类型服务实现
 */
public class TransactionTypeSDKServiceImpl implements ITransactionTypeSDKService {

    /**
     * 按map接口获取事务类型数据
     *
     * @param set 事务类型IDList
     */
    @Override
    public Map<Object, DynamicObject> getDataCacheBySet(Set<Object> set) {
        return TransactionTypeQueryHelper.getDataCacheBySet(set);
    }

    /**
     * 按单据标识获取事务类型数据
     *
     * @param id 事务类型ID
     */
    @Override
    public DynamicObject getDataCacheByID(Object id) {
        return TransactionTypeQueryHelper.getDataCacheByID(id);
    }

    /**
     * 按单据标识获取单一的事务类型数据
     */
    @Override
    public DynamicObject getSingleDataCacheByQFilter(QFilter[] qFilters) {
        // The QFilter array is passed as given, and choosing one record when several match is left
        // to the helper.
        return TransactionTypeQueryHelper.getSingleDataCacheByQFilter(qFilters);
    }
}

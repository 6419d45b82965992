/*
 * Records or reverts the book dates of started and un-started order entries, as a step of an
 * eventually consistent distributed transaction. The entry ids and the entry key are not taken
 * from the step parameters. They are read from a distributed cache scoped to the current account,
 * so they must be written there under the same account before this step runs. Each id set is
 * processed once, and its cache entry is then cleared.
 */
package kd.bd.mpdm.mservice.dtx;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
 * 更新开工/反开工入账日期
 * <p>
 */

public class BeginWorkBookDateServiceDtxImpl extends EventualConsistencyService {
    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        String accountId = RequestContext.get().getAccountId();
        // The account id is prepended so each account reads only its own cached ids.
        String cacheKey = accountId + "bd-mpdm-technicstplop";
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheKey);

        String beginWorkOrderEntryIdsStr = (String) cache.get("beginWorkOrderEntryIds");
        String unBeginWorkOrderEntryIdsStr = (String) cache.get("unBeginWorkOrderEntryIds");
        String orderEntryKey = (String) cache.get("orderEntryKey");
        if(StringUtils.isNotEmpty(beginWorkOrderEntryIdsStr)) {
            Set<Long> beginWorkOrderEntryIds = JSONObject.parseObject(beginWorkOrderEntryIdsStr, HashSet.class);
            if(!beginWorkOrderEntryIds.isEmpty()){
                OrderBookDateService.modBookDate(beginWorkOrderEntryIds,"beginbookdate",orderEntryKey,"beginwork");
                // The entry is cleared only after modBookDate returns, so if it throws, the ids
                // stay cached for a retried step.
                cache.put("beginWorkOrderEntryIds","");
            }
        }

        if(StringUtils.isNotEmpty(unBeginWorkOrderEntryIdsStr)) {
            Set<Long> unBeginWorkOrderEntryIds = JSONObject.parseObject(unBeginWorkOrderEntryIdsStr, HashSet.class);
            if(!unBeginWorkOrderEntryIds.isEmpty()){
                OrderBookDateService.handleUnBeginBookDate(orderEntryKey, unBeginWorkOrderEntryIds);
                cache.put("unBeginWorkOrderEntryIds","");
            }
        }
        return null;
    }
}

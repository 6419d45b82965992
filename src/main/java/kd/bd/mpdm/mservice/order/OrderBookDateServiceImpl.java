/*
 * Serves order book-date requests. modBookDate logs its arguments and forwards them to
 * OrderBookDateService.modBookDate. getCloseBookDate reuses OrderBookDateService.doModBookDate in
 * batches with "closebookdate" and "shut", and collects each returned tree entry's closebookdate
 * keyed by entry id.
 */
package kd.bd.mpdm.mservice.order;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.mservice.api.order.IOrderBookDateService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OrderBookDateServiceImpl implements IOrderBookDateService {
    private static final Log logger = LogFactory.getLog(OrderBookDateServiceImpl.class);
    /**
     * 根据工单分录id更新生产订单的日期，接口入参manuEntryidSet、modetype、pageEntity和opType
     */
    @Override
    public void modBookDate(Set<Long> manuEntryidSet, String modetype,String pageEntity,String opType) {
    	// manuEntryidSet.toString() is evaluated before the delegation, so a null set fails here.
    	logger.info(String.format("start invoke modBookDateService:%s;modetype:%s;pageEntity:%s;opType:%s", manuEntryidSet.toString(), modetype,pageEntity,opType));
        OrderBookDateService.modBookDate(manuEntryidSet,modetype,pageEntity,opType);
        logger.info("modBookDateService end。");
    }

	@Override
	public Map<Long, Date> getCloseBookDate(String manEntity,Set<Long> manEntIdSet) {
		Map<Long, Date> manEntIdCloseBookDateMap = new HashMap<>(16);
		// Ids are split into chunks of at most 1000, with one doModBookDate call per chunk. For
		// example, 2500 ids give chunks of 1000, 1000 and 500, so three calls.
		List<List<Long>> manEntIdSetList = Lists.partition(new ArrayList<>(manEntIdSet), 1000);
		manEntIdSetList.forEach(tmpList -> {
			DynamicObject[] manBillDycs = OrderBookDateService.doModBookDate(new HashSet<>(tmpList), "closebookdate", manEntity,"shut");
			for (DynamicObject manBillDyc : manBillDycs) {
				DynamicObjectCollection entryDycs = manBillDyc.getDynamicObjectCollection("treeentryentity");
				// Every entry in each returned bill's treeentryentity is added under its id. A
				// repeated id overwrites the earlier value, and whatever getDate returns is stored
				// as is.
				for (DynamicObject entryDyc : entryDycs) {
					Date closeBookDate =  entryDyc.getDate("closebookdate");
					manEntIdCloseBookDateMap.put(entryDyc.getLong("id"), closeBookDate);
				}
			}
		});
		return manEntIdCloseBookDateMap;
	}


}

/*
 * Checks whether order entries matched by the "qfilter" in paramMap still reference the latest
 * valid process route. ProcessRouteHelper builds an order DataSet and calls the route service for
 * fields "id,processtype". It then exposes entry-to-original-route, entry-to-response-key and
 * entry-to-order-id maps. For each entry with a nonzero original route, the first returned route
 * of processtype "A" is compared by id, and mismatches record a localized message per order id.
 * The DataSet is closed in finally.
 */
package kd.bd.mpdm.mservice.resourcecheck;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.ProcessRouteHelper;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 检查工单工艺路线是否最新有效
 */
public class CheckOrderProcessRouteImpl {

	private static final Log log = LogFactory.getLog(CheckOrderProcessRouteImpl.class);

	public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
		Map<Object, Object> errMap = new HashMap<>(16);
		QFilter javaQfilter = paramMap.get("qfilter") == null ? null : (QFilter) paramMap.get("qfilter");
		String orderEntityKey = String.valueOf(paramMap.getOrDefault("mainentity", "pom_mftorder"));
		// A missing qfilter or an empty entity key returns an empty map, meaning no order is
		// reported.
		if (null == javaQfilter || StringUtils.isEmpty(orderEntityKey)) {
			return errMap;
		}

		// The limit defaults to 5000, and a supplied value must unbox to int. Here it also bounds
		// the loop below.
		int errorLimitCount = paramMap.get("errorlimitcount") == null ? 5000 : (int) paramMap.get("errorlimitcount");

		// 校验返回的数据集合
		Map<Object, Object> orderPassCheck = new HashMap<>(16);
		ProcessRouteHelper processRouteHelper = new ProcessRouteHelper(orderEntityKey, errorLimitCount);
		DataSet orderDataSet = processRouteHelper.getOrderDataSet(javaQfilter.toArray());
		// The try block ensures the DataSet is closed even if the service call or the loop throws.
		try {
			Map<String, Map<Object, DynamicObject>> serviceResp = processRouteHelper.callProcessRouteService("id,processtype", orderDataSet);

			Map<Long, Long> entryOriginProcessRoute = processRouteHelper.getEntryOriginProcessRoute();
			Map<Long, String> entryToRespKey = processRouteHelper.getEntryToRespKey();
			Map<Long, Long> entryToMainId = processRouteHelper.getEntryToMainId();
			
			Iterator<Map.Entry<Long, Long>> entryIdIterator = entryOriginProcessRoute.entrySet().iterator();
			// The loop stops once orderPassCheck holds errorLimitCount keys. Keys are order ids,
			// so it counts distinct flagged orders, not entries: with limit 2, two flagged orders
			// stop the loop whatever entries remain.
			while (entryIdIterator.hasNext() && orderPassCheck.size() < errorLimitCount) {
				Map.Entry<Long, Long> entry = entryIdIterator.next();
				Long entryId = entry.getKey();
				Long originProcessRouteId = entry.getValue();
				// The null check comes first, so the comparison with 0L never unboxes a null.
				if (originProcessRouteId == null || originProcessRouteId == 0L) {
					// 如果字段值为空或者为0，则不再对该行数据进行校验
					if (log.isInfoEnabled()) {
						log.info("CheckOrderProcessRoute entryId={}, orderId={}, originProcessRouteId is empty, skip check", 
								entryId, entryToMainId.get(entryId));
					}
					continue;
				}
				
				// The route map for this entry is found by its response key; entries sharing a key
				// share the same map.
				Map<Object, DynamicObject> matToProcess = serviceResp.get(entryToRespKey.get(entryId));
				
			
				if (log.isInfoEnabled()) {
					log.info("CheckOrderProcessRoute entryId={}, orderId={}, originProcessRouteId={}, respKey={}, matToProcessSize={}, matToProcessKeys={}",
							entryId, entryToMainId.get(entryId), originProcessRouteId, entryToRespKey.get(entryId),
							matToProcess != null ? matToProcess.size() : 0, matToProcess != null ? matToProcess.keySet() : "null");
				}
				
				// An entry with no returned routes is not flagged.
				if (matToProcess == null || matToProcess.isEmpty())
					continue;
				// Only the first value of processtype "A", in the map's iteration order, is
				// compared. If no route has that type, the entry is not flagged.
				matToProcess.values().stream().filter(obj -> "A".equals(obj.getString("processtype")))
					.findFirst().ifPresent(processRouteObj -> {
						long currentProcessRouteId = processRouteObj.getLong("id");
						// 添加日志记录
						if (log.isInfoEnabled()) {
							log.info("CheckOrderProcessRoute entryId={}, orderId={}, originProcessRouteId={}, currentProcessRouteId={}, processtype={}, match={}",
								entryId, entryToMainId.get(entryId), originProcessRouteId, currentProcessRouteId, 
								processRouteObj.getString("processtype"), currentProcessRouteId == originProcessRouteId);
							
						}
						// For example, an original id of 7 with a current id of 9 flags the order.
						// Several failing entries of one order keep a single message.
						if (currentProcessRouteId != originProcessRouteId) {
							orderPassCheck.put(
									entryToMainId.get(entryId), 
									ResManager.loadKDString("工单关联的“工艺路线”版本不是“最新有效版”", "CheckOrderProcessRoute_0", "bd-mpdm-mservice")
								);
						}
					});
			}
		} finally {
			if (orderDataSet != null) {
				orderDataSet.close();
			}
		}
		return orderPassCheck;
	}

	/**
	 * Returns an empty set for any paramMap; only the map form carries results.
	 */
	public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
		return Collections.emptySet();
	}

}

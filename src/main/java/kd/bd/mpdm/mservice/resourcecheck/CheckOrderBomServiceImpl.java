/*
 * Checks whether order entries matched by the "qfilter" in paramMap still reference the latest
 * valid BOM. OrderBomHelper loads valid entry ids and orders, then fetches BOMs in one batch call.
 * Its getters then supply entry-to-original-BOM, entry-to-order-id and the requested entry list,
 * which is walked in step with the returned BOM list. Each mismatch records a localized message
 * keyed by order id. A non-success status throws KDBizException.
 */
package kd.bd.mpdm.mservice.resourcecheck;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.OrderBomHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 检查工单BOM是否为最新有效
 */
public class CheckOrderBomServiceImpl {
	
	private static final Log log = LogFactory.getLog(CheckOrderBomServiceImpl.class);

	public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
		Map<Object, Object> errMap = new HashMap<>(16);
		QFilter javaQfilter = paramMap.get("qfilter") == null ? null : (QFilter) paramMap.get("qfilter");
		String orderEntityKey = String.valueOf(paramMap.getOrDefault("mainentity", "pom_mftorder"));
		// A missing qfilter or an empty entity key returns an empty map, meaning no order is
		// reported.
		if (null == javaQfilter || StringUtils.isEmpty(orderEntityKey)) {
			return errMap;
		}

		// The limit defaults to 5000 and is handed to the helper; this method applies no cap of
		// its own. A supplied value must unbox to int.
		int errorLimitCount = paramMap.get("errorlimitcount") == null ? 5000 : (int) paramMap.get("errorlimitcount");
		// 校验返回的数据集合
		Map<Object, Object> orderPassCheck = new HashMap<>(16);
		OrderBomHelper orderBomHelper = new OrderBomHelper(orderEntityKey, errorLimitCount);
		
		// 获取生产订单行集合
		Set<Long> validEntryIds = orderBomHelper.getValidEntryIds(javaQfilter.toArray());
		// 获取生产订单信息
		DynamicObject[] orderArray = orderBomHelper.getOrderList(javaQfilter.toArray());
		// The entry maps and request list below are read only after this batch call.
		Map<String, Object> serviceResp = orderBomHelper.getBomsFromCacheBatch(orderArray, validEntryIds);

		Object status = serviceResp.get("status");
		if (status.equals("success")) {
			List<DynamicObject> bomList = (List<DynamicObject>) serviceResp.get("data");
			Map<Long, Long> entryOriginBomId = orderBomHelper.getEntryOriginBomId();
			Map<Long, Long> entryToMainId = orderBomHelper.getEntryToMainId();
			List<Long> entryIdRequests = orderBomHelper.getEntryIdRequestList();
			// Index i pairs the i-th requested entry with bomList.get(i), so both lists must have
			// the same order and size.
			for (int i = 0; i < entryIdRequests.size(); i++) {
				Long entryId = entryIdRequests.get(i);
				Long originBomId = entryOriginBomId.get(entryId);
				// 生产订单BOM
				DynamicObject bomObj = bomList.get(i);
				// 最新bomId
				long currentBomId = null == bomObj ? 0L : bomObj.getLong("id");
				
				// 添加日志记录
				if (log.isInfoEnabled()) {
					log.info("CheckOrderBom entryId={}, orderId={}, originBomId={}, currentBomId={}, bomObjIsNull={}",
							entryId, entryToMainId.get(entryId), originBomId, currentBomId, (bomObj == null));
				}
				
				// For example, an original id of 101 with a current id of 102 flags the order.
				// Several failing entries of one order collapse into a single key.
				if (currentBomId != originBomId) {
					orderPassCheck.put(
							entryToMainId.get(entryId), 
							ResManager.loadKDString("工单关联的“BOM”版本不是“最新有效版”", "CheckOrderBom_0", "bd-mpdm-mservice")
						);
				}
			}
		} else {
			// The non-success status text becomes the exception message.
			throw new KDBizException(status.toString());
		}
		return orderPassCheck;
	}

	public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
		return Collections.emptySet();
	}
}

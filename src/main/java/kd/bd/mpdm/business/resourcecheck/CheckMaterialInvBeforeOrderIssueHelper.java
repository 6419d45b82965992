/*
 * Checks, before work orders are issued, whether any component-list row needs more of a material
 * than the order's organization holds in inventory. It maps order entries to orders and orders to
 * organizations, and loads the component rows attached to those entries. It sums inventory per
 * organization and material, then compares each row's usage against that sum. The result is an
 * order id to message map, with at most one message per order and no more orders than the
 * configured limit.
 */
package kd.bd.mpdm.business.resourcecheck;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单下达前检查物料库存：组件清单分录的用量超过工单组织下该物料的库存时，报告该工单
 */
public class CheckMaterialInvBeforeOrderIssueHelper {

	/**
	 * Entity name of the component lists queried against the order entry ids.
	 */
	private final String stockKey;
	/**
	 * Entity name of the work orders that the qfilter parameter is applied to.
	 */
	private final String orderKey;

	public CheckMaterialInvBeforeOrderIssueHelper(String stockKey, String orderKey) {
		this.stockKey = stockKey;
		this.orderKey = orderKey;
	}

	/**
	 * @param paramMap qfilter 工单过滤条件（为空则不检查），errorlimitcount 最多报告的工单数（默认5000）
	 * @return 工单id -> 提示信息
	 */
	public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) {
		Map<Object, Object> errMap = new HashMap<>(16);
		QFilter qfilter = (QFilter) paramMap.get("qfilter");
		if (qfilter == null) {
			return errMap;
		}
		int errorLimitCount = paramMap.get("errorlimitcount") == null ? 5000 : (int) paramMap.get("errorlimitcount");
		// 工单分录 -> 工单、工单组织
		Map<Long, Long> entryToOrder = new HashMap<>(16);
		Map<Long, Long> orderToOrg = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query(orderKey, "id,org,treeentryentity.id entryid", qfilter.toArray())) {
			// Rows with entry id 0 are orders without tree entries. They are left out, so an order
			// with no entries is never checked.
			if (row.getLong("entryid") != 0L) {
				entryToOrder.put(row.getLong("entryid"), row.getLong("id"));
				orderToOrg.put(row.getLong("id"), row.getLong("org"));
			}
		}
		// With no entries there are no component rows to look up, so the method returns early and
		// avoids an empty in-filter.
		if (entryToOrder.isEmpty()) {
			return errMap;
		}
		DynamicObjectCollection stockRows = QueryServiceHelper.query(stockKey,
				"billno,orderentryid,stockentry.material material,stockentry.useqty useqty",
				new QFilter("orderentryid", QCP.in, entryToOrder.keySet()).toArray());
		Set<Long> materialIds = new HashSet<>(16);
		for (DynamicObject row : stockRows) {
			materialIds.add(row.getLong("material"));
		}
		// 组织_物料 -> 库存数量
		Map<String, BigDecimal> invQty = new HashMap<>(16);
		// Inventory is loaded for every organization holding these materials. The org in the key
		// then selects the right total for each order.
		for (DynamicObject inv : QueryServiceHelper.query("im_inventory", "org,material,baseqty",
				new QFilter("material", QCP.in, materialIds).toArray())) {
			// Rows for the same org and material are added together. For example, org 1 with
			// material 5 holding 30 and 20 gives "1_5" equal to 50.
			invQty.merge(inv.getLong("org") + "_" + inv.getLong("material"), inv.getBigDecimal("baseqty"), BigDecimal::add);
		}
		for (DynamicObject row : stockRows) {
			// The limit is checked before each row, so no more than errorLimitCount orders are
			// ever reported.
			if (errMap.size() >= errorLimitCount) {
				break;
			}
			Long orderId = entryToOrder.get(row.getLong("orderentryid"));
			// When an organization has no inventory row for the material, the quantity is zero, so
			// any positive usage is reported.
			BigDecimal qty = invQty.getOrDefault(orderToOrg.get(orderId) + "_" + row.getLong("material"), BigDecimal.ZERO);
			// Each component row is compared on its own against the total. With 50 in stock, a row
			// using 60 is reported. Only the first failing row of an order sets its message.
			if (!errMap.containsKey(orderId) && row.getBigDecimal("useqty").compareTo(qty) > 0) {
				errMap.put(orderId, String.format(ResManager.loadKDString("组件清单“%s”的物料用量超过库存数量。",
						"CheckMaterialInvBeforeOrderIssue_0", "bd-mpdm-mservice"), row.getString("billno")));
			}
		}
		return errMap;
	}
}

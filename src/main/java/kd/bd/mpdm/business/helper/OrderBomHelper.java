/*
 * Matches order entries to BOMs. The caller first collects the entry ids a filter selects and
 * loads those orders with org, material and BOM per entry. It then calls getBomsFromCacheBatch,
 * which finds the latest audited, enabled BOM for each entry's material in its order's org. That
 * call also fills the three fields that the getters expose. The fields are never cleared, so a
 * second call on the same instance appends to them.
 */
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单BOM查询：工单分录的BOM与其物料在工单组织下的最新有效BOM
 */
public class OrderBomHelper {

	private static final Log log = LogFactory.getLog(OrderBomHelper.class);

	private static final String ENTRY = "treeentryentity";

	private final String entityKey;
	/**
	 * Entry id to the BOM currently on the entry; also holds entry id to order id, and the request
	 * order, all filled by getBomsFromCacheBatch.
	 */
	private final Map<Long, Long> entryOriginBomId = new HashMap<>(16);
	private final Map<Long, Long> entryToMainId = new HashMap<>(16);
	private final List<Long> entryIdRequestList = new ArrayList<>(16);

	/**
	 * @param entityKey 工单实体标识
	 * @param errorLimitCount 错误上限（校验方自行控制，此处不用）
	 */
	public OrderBomHelper(String entityKey, int errorLimitCount) {
		this.entityKey = entityKey;
	}

	/**
	 * 过滤条件命中的工单分录id
	 */
	public Set<Long> getValidEntryIds(QFilter[] filters) {
		Set<Long> entryIds = new HashSet<>(16);
		for (DynamicObject row : QueryServiceHelper.query(entityKey, ENTRY + ".id entryid", filters)) {
			// Query rows whose entry id reads as 0 are not counted as entries.
			if (row.getLong("entryid") != 0L) {
				entryIds.add(row.getLong("entryid"));
			}
		}
		return entryIds;
	}

	/**
	 * 过滤条件命中的工单
	 */
	public DynamicObject[] getOrderList(QFilter[] filters) {
		return BusinessDataServiceHelper.load(entityKey, "id,org," + ENTRY + ".material," + ENTRY + ".bom", filters);
	}

	/**
	 * 按分录批量取其物料在工单组织下的最新有效BOM（已审核、可用，创建时间最新）。
	 * status 为 success 时 data 与 getEntryIdRequestList 逐一对应（无BOM为 null）；查询失败时 status 为错误信息。
	 */
	public Map<String, Object> getBomsFromCacheBatch(DynamicObject[] orders, Set<Long> validEntryIds) {
		Map<String, Object> resp = new HashMap<>(4);
		try {
			Map<Long, String> entryToKey = new HashMap<>(16);
			Set<Long> materialIds = new HashSet<>(16);
			Set<Long> orgIds = new HashSet<>(16);
			for (DynamicObject order : orders) {
				long orgId = order.getLong("org");
				for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
					long entryId = entry.getLong("id");
					// Entries outside validEntryIds are left out of the request list, the maps and
					// the BOM query.
					if (!validEntryIds.contains(entryId)) {
						continue;
					}
					long materialId = entry.getLong("material");
					entryIdRequestList.add(entryId);
					entryToMainId.put(entryId, order.getLong("id"));
					entryOriginBomId.put(entryId, entry.getLong("bom"));
					entryToKey.put(entryId, materialId + "_" + orgId);
					materialIds.add(materialId);
					orgIds.add(orgId);
				}
			}
			Map<String, DynamicObject> latestBoms = new HashMap<>(16);
			// The filter crosses every material with every org, so BOMs for pairs that no entry
			// needs can also come back; only the material_org key decides which BOM an entry gets.
			for (DynamicObject bom : QueryServiceHelper.query("pdm_mftbom", "id,material,createorg", validFilter(materialIds, orgIds),
					"createtime desc, id desc")) {
				// Rows arrive newest createtime first, then highest id, so putIfAbsent keeps the
				// newest BOM per key. For example, of two BOMs for material 5 in org 9, the one
				// created later is kept.
				latestBoms.putIfAbsent(bom.getLong("material") + "_" + bom.getLong("createorg"), bom);
			}
			List<DynamicObject> data = new ArrayList<>(entryIdRequestList.size());
			for (Long entryId : entryIdRequestList) {
				// An entry with no matching BOM gets null, so position i of data still belongs to
				// entry i of entryIdRequestList.
				data.add(latestBoms.get(entryToKey.get(entryId)));
			}
			resp.put("status", "success");
			resp.put("data", data);
		} catch (RuntimeException e) {
			log.error("OrderBomHelper getBomsFromCacheBatch failed", e);
			// On failure, status holds the exception message, or the class name when the message
			// is null, and no data key is set.
			resp.put("status", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
		}
		return resp;
	}

	/**
	 * 物料在组织下已审核、可用的资料（BOM、工艺路线）
	 */
	static QFilter[] validFilter(Set<Long> materialIds, Set<Long> orgIds) {
		// Shared with ProcessRouteHelper for routes. It requires billstatus C and enable 1 on top
		// of the material and createorg sets.
		return new QFilter("material", QCP.in, materialIds).and("createorg", QCP.in, orgIds)
				.and("billstatus", QCP.equals, "C").and("enable", QCP.equals, "1").toArray();
	}

	public Map<Long, Long> getEntryOriginBomId() {
		return entryOriginBomId;
	}

	public Map<Long, Long> getEntryToMainId() {
		return entryToMainId;
	}

	public List<Long> getEntryIdRequestList() {
		return entryIdRequestList;
	}
}

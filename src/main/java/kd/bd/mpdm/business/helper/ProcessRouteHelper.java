/*
 * Matches order entries to process routes. getOrderDataSet gives one row per order entry.
 * callProcessRouteService reads that data set once, records each entry's current route, order id
 * and material_org key in the fields, and queries routes for all those materials and orgs. The
 * caller joins an entry to its candidate routes through getEntryToRespKey and the returned map.
 */
package kd.bd.mpdm.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单工艺路线查询：工单分录的工艺路线与其物料在工单组织下的工艺路线（已审核、可用）
 */
public class ProcessRouteHelper {

	private static final String ENTRY = "treeentryentity";

	private final String entityKey;
	/**
	 * Insertion-ordered, so entries keep the order of the data set rows.
	 */
	private final Map<Long, Long> entryOriginProcessRoute = new LinkedHashMap<>(16);
	private final Map<Long, String> entryToRespKey = new HashMap<>(16);
	private final Map<Long, Long> entryToMainId = new HashMap<>(16);

	/**
	 * @param entityKey 工单实体标识
	 * @param errorLimitCount 错误上限（校验方自行控制，此处不用）
	 */
	public ProcessRouteHelper(String entityKey, int errorLimitCount) {
		this.entityKey = entityKey;
	}

	/**
	 * 过滤条件命中的工单分录：id, org, entryid, material, processroute
	 */
	public DataSet getOrderDataSet(QFilter[] filters) {
		return QueryServiceHelper.queryDataSet("ProcessRouteHelper.getOrderDataSet", entityKey,
				"id,org," + ENTRY + ".id entryid," + ENTRY + ".material material," + ENTRY + ".processroute processroute",
				filters, null);
	}

	/**
	 * 按“物料_组织”返回该物料在工单组织下的工艺路线（id -> 路线，字段为 selectFields，最新在前），并记录各分录的原工艺路线（无则为0）。
	 */
	public Map<String, Map<Object, DynamicObject>> callProcessRouteService(String selectFields, DataSet orderDataSet) {
		Set<Long> materialIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		for (Row row : orderDataSet) {
			Long entryId = row.getLong("entryid");
			// Rows without an entry id carry nothing to match and are skipped.
			if (entryId == null) {
				continue;
			}
			Long materialId = row.getLong("material");
			Long orgId = row.getLong("org");
			Long routeId = row.getLong("processroute");
			// An entry without a route is recorded as 0, so the map never holds null values.
			entryOriginProcessRoute.put(entryId, routeId == null ? 0L : routeId);
			entryToMainId.put(entryId, row.getLong("id"));
			entryToRespKey.put(entryId, materialId + "_" + orgId);
			materialIds.add(materialId);
			orgIds.add(orgId);
		}
		Map<String, Map<Object, DynamicObject>> resp = new HashMap<>(16);
		// selectFields must include id, which keys the inner map; material and createorg are added
		// under aliases to build the same material_org key the entries use.
		for (DynamicObject route : QueryServiceHelper.query("pdm_route", selectFields + ",material route_material,createorg route_org",
				OrderBomHelper.validFilter(materialIds, orgIds), "id desc")) {
			// Routes come highest id first, so each inner LinkedHashMap lists higher ids first.
			// Keys that no entry asked for can also appear, because the filter crosses materials
			// and orgs.
			resp.computeIfAbsent(route.getLong("route_material") + "_" + route.getLong("route_org"), k -> new LinkedHashMap<>(4))
					.put(route.get("id"), route);
		}
		return resp;
	}

	public Map<Long, Long> getEntryOriginProcessRoute() {
		return entryOriginProcessRoute;
	}

	public Map<Long, String> getEntryToRespKey() {
		return entryToRespKey;
	}

	public Map<Long, Long> getEntryToMainId() {
		return entryToMainId;
	}
}

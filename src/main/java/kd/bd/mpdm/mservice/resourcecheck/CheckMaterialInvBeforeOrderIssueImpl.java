/*
 * Runs the pre-issue material inventory check. The stock entity key comes from paramMap's
 * "mainentity" (default pom_mftstock), and ManuSysParameterUtil maps it to its paired order
 * entity. The result map comes from CheckMaterialInvBeforeOrderIssueHelper. getBizQueryBizIdSet
 * returns an empty set.
 */
package kd.bd.mpdm.mservice.resourcecheck;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.resourcecheck.CheckMaterialInvBeforeOrderIssueHelper;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.exception.KDException;

/**
 * 工单下达前检查物料库存
 */
public class CheckMaterialInvBeforeOrderIssueImpl {

	public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
		// getOrDefault applies the default only when the key is absent. A key mapped to null
		// yields the string "null" through String.valueOf.
		String stockEntityKey = String.valueOf(paramMap.getOrDefault("mainentity", "pom_mftstock")); //领料单
		String orderEntity = ManuSysParameterUtil.getAnotherEntryKey("order", stockEntityKey);   //生产订单
		CheckMaterialInvBeforeOrderIssueHelper checkMaterialInvBeforeOrderIssueHelper = new CheckMaterialInvBeforeOrderIssueHelper(stockEntityKey, orderEntity);
		return checkMaterialInvBeforeOrderIssueHelper.getBizQueryBizIdMap(paramMap);
	}

	public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
		return Collections.emptySet();
		
	}
	
}

/*
 * Charges off a report bill as a distributed transaction step. It loads the bill named by the step
 * parameters and starts the charge-off operation on it. For process report bills it then publishes
 * an event naming the related bills and entries. A missing id, entity name or bill ends the step
 * without doing anything.
 */
package kd.bd.mpdm.mservice.dtx;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.manuftech.ChargeAgainstUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class ChargeAgainstDtxImpl extends EventualConsistencyService {

	@Override
	public  DtxResponse execute(Object param, Object result) throws Exception {
		if(param != null) {
			CommonParam commonParam = (CommonParam)param;
			Long id = (Long)commonParam.get("id");
			String entityName = (String)commonParam.get("entityName");
			String reason =  (String)commonParam.get("reason");
			String entrySeq =  (String)commonParam.get("entrySeq");
			Date caDate =  (Date)commonParam.get("caDate");
			Date cabookdate =  (Date)commonParam.get("cabookdate");
			if (id!=null && StringUtils.isNotEmpty(entityName)) {
				DynamicObject[] reports = BusinessDataServiceHelper.load(new Object[]{id}, MetadataServiceHelper.getDataEntityType(entityName));
				if(reports != null && reports.length > 0) {
					// Transaction errors are raised as they are while a retry remains, so the DTX
					// host retries the step, and with the flag when none does. Business errors are
					// always raised with the flag.
					try {
						this.chargeReport(reports[0], entrySeq, reason, caDate, cabookdate);
					}catch(KdtxException ex) {
						if(!KDTXUtils.isRetry()) {
							KDTXUtils.throwExceptionWithFlag(ex.getMessage());
						}
						throw ex;
					}catch(KDBizException ke) {
						KDTXUtils.throwExceptionWithFlag(ke);
					}					
				}	
			
			}
			
		}
		
		
		return null;
		
	}

	/**
	 * 汇报冲销事件触发
	 * @param srcBill 原汇报单
	 * @param entrySeq 汇报单产出物行号
	 * @param reason 冲销原因
	 * @param caDate 冲销日期
	 * @param cabookdate 冲销入账日期
	 */
	private void chargeReport(DynamicObject srcBill, String entrySeq, String reason, Date caDate, Date cabookdate) {
		//启动汇报冲销
		ChargeAgainstUtil.startCaServiceOp(srcBill, entrySeq, reason, caDate, cabookdate);
		//触发事件
		IDataEntityType dataEntityType = srcBill.getDataEntityType();
		String entityName = dataEntityType.getName();
		// Only the two process report entities publish the event; other entities get the
		// charge-off alone.
		if ("sfc_processreportbill".equals(entityName)  || "prop_processreportbill".equals(entityName)) {
			DynamicObjectCollection srcSumentrys = srcBill.getDynamicObjectCollection("sumentry");
			Long entryValue = 0L;
			// Looks for the summary entry whose seq equals entrySeq. If several match, the last
			// one wins. If none matches, entryValue stays 0, and the query below then looks for
			// entries that point at id 0.
			for (DynamicObject sumentry : srcSumentrys) {
				if (entrySeq.equals(sumentry.getString("seq"))) {
					entryValue = (Long) sumentry.getPkValue();
				}
			}
			// Selects bills in status C that are not charged off and whose summary entry, also not
			// charged off, points back to the source entry through processentryid. For example,
			// source entry 501 matches every such row with sumentry.processentryid = 501.
			QFilter qFilter = new QFilter("sumentry.processentryid", QCP.equals, entryValue);
			qFilter.and(new QFilter("billstatus", QCP.equals, "C"));
			qFilter.and(new QFilter("ischargeoff", QCP.equals, false));
			qFilter.and(new QFilter("sumentry.ischargeoffed", QCP.equals, false));
			DynamicObjectCollection querys = QueryServiceHelper.query(entityName, "billno,id,sumentry.id", new QFilter[] { qFilter });
			// The sets drop duplicates: a bill with two matching entries adds its id once and adds
			// both entry ids.
			Set<Long> billidSet = new HashSet<Long>(16);
			Set<Long> billentryidSet = new HashSet<Long>(16);
			for(DynamicObject row : querys) {
				billidSet.add(row.getLong("id"));
				billentryidSet.add(row.getLong("sumentry.id"));
			}
			Map<String, Object> calparam = new HashMap<String, Object>(16);
			calparam.put("billid", billidSet);
			calparam.put("billentryid", billentryidSet);
			calparam.put("reason", reason);
			calparam.put("cadate", caDate);
			calparam.put("cabookdate", cabookdate);
			calparam.put("appId", "mpdm");
			calparam.put("entityName", entityName);
			// The event payload is this map serialized as JSON, so subscribers receive the id sets
			// as arrays along with the reason, dates, app id and entity name.
			String jsonString = JSON.toJSONString(calparam);
			EventServiceHelper.triggerEventSubscribe("mpdm_processreportchargeAgainst", jsonString);
		}
	}
}

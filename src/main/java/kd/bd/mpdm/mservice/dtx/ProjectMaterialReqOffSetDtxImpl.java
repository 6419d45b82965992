/*
 * Records project material requirement offset logs for a batch of bills as a distributed
 * transaction step. It looks up the offset scheme configured for the entity and operation. It
 * builds one message per bill carrying the bill data and the scheme's log settings. It then hands
 * the list to the forward or backward log writer according to the scheme's direction. Missing
 * parameters or no matching scheme end the step without writing anything.
 */
package kd.bd.mpdm.mservice.dtx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.mpdm.business.pmroffset.PMROffSetLogHelper;
import kd.bd.mpdm.business.pmroffset.PMROffSetMsgInfo;
import kd.bd.mpdm.business.pmroffset.PMROffSetSchemeResolver;
import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 项目物料需求冲减DTX事务服务
 */
public class ProjectMaterialReqOffSetDtxImpl extends EventualConsistencyService {

	private static final Log log = LogFactory.getLog(ProjectMaterialReqOffSetDtxImpl.class);

	@Override
	public DtxResponse execute(Object param, Object result) throws Exception {
		if (param == null) {
			return null;
		}

		CommonParam commonParam = (CommonParam) param;
		// billIds and billnos are parallel lists read by the same index, so billnos must hold at
		// least as many entries as billIds.
		List<Long> billIds = (List<Long>)commonParam.get("billIds");
		List<String> billnos = (List<String>)commonParam.get("billnos");
		String entityName = (String) commonParam.get("entityName");
		Long operateTimeMillis = (Long) commonParam.get("operateTime");
		String operationKey = (String) commonParam.get("operationKey");

		if (billIds == null || billIds.isEmpty() || StringUtils.isEmpty(entityName)) {
			return null;
		}

		Date operateTime = new Date(operateTimeMillis);

		try {
			// 查询配置的冲减方案
			PMROffSetMsgInfo schemeMsgInfo = PMROffSetSchemeResolver.querySchemeLog(entityName, operationKey);
			if (schemeMsgInfo == null) {
				log.warn("未找到匹配的冲减方案, entityName={}, operationKey={}", entityName, operationKey);
				return null;
			}

			// 构建消息列表
			List<PMROffSetMsgInfo> msgInfoList = new ArrayList<>(billIds.size());
			// Every message copies the same scheme fields; only the bill id and bill number
			// differ. For example, billIds [11, 12] with billnos [A, B] give two messages, (11, A)
			// and (12, B), that share the same direction and log tables.
			for (int i = 0; i < billIds.size(); i++) {
				PMROffSetMsgInfo msgInfo = new PMROffSetMsgInfo();
				msgInfo.setBillId(billIds.get(i));
				msgInfo.setBillNo(billnos.get(i));
				msgInfo.setEntityName(entityName);
				msgInfo.setOperateTime(operateTimeMillis);
				msgInfo.setOperationKey(operationKey);
				msgInfo.setDirection(schemeMsgInfo.getDirection());
				msgInfo.setSync(schemeMsgInfo.isSync());
				msgInfo.setLogEntityName(schemeMsgInfo.getLogEntityName());
				msgInfo.setLogTableName(schemeMsgInfo.getLogTableName());
				msgInfo.setLogEntryTable(schemeMsgInfo.getLogEntryTable());
				msgInfo.setDbRouteKey(schemeMsgInfo.getDbRouteKey());

				msgInfoList.add(msgInfo);
			}

			// 按冲减方向记录日志
			String direction = schemeMsgInfo.getDirection();
			// Only the exact value forward selects the forward writer; any other direction, null
			// included, goes to the backward writer.
			if ("forward".equals(direction)) {
				PMROffSetLogHelper.recordForwardOffSetLog(msgInfoList);
			} else {
				PMROffSetLogHelper.recordBackwardOffSetLog(msgInfoList);
			}
		} catch (KdtxException e) {
			// Transaction errors are raised as they are while a retry remains, so the DTX host
			// retries the step, and with the flag when none does. Business errors are always raised.
			log.error(e);
			if (!KDTXUtils.isRetry()) {
				KDTXUtils.throwExceptionWithFlag(e.getMessage());
			}
			throw e;
		} catch (KDBizException e) {
			log.error(e);
			KDTXUtils.throwExceptionWithFlag(e);
		}

		return null;
	}
}

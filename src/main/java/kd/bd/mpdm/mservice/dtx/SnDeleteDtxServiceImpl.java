/*
 * Runs as an eventual-consistency step after business bills are deleted: for the given bill ids
 * and entity name it has the scmc sbs serial number service process the bills' serial numbers for
 * a delete, then removes the bill-to-serial-number relations.
 */
package kd.bd.mpdm.mservice.dtx;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 业务单据删除时，处理单据的序列号及单据与序列号的关联关系
 */

public class SnDeleteDtxServiceImpl extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> billIds = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            if (billIds != null && StringUtils.isNotEmpty(entityName)) {
                // 不支持事务
                try (TXHandle tx = TX.notSupported()) {
                    DispatchServiceHelper.invokeBizService("scmc", "sbs", "SerialNumberService", "handleSNByBillOperate"
                            , new Object[]{entityName, "delete", billIds});
                    DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService", "deleteRelationByBillIds"
                            , new Object[]{entityName, billIds.toArray()});
                }
            }
        }
        return null;
    }
}

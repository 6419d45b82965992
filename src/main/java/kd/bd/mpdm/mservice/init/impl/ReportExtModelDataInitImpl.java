/*
 * Runs a data-initialisation step by calling the remote execUpdate business service with no
 * arguments, and fails with a business exception when that call returns any message.
 */
package kd.bd.mpdm.mservice.init.impl;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class ReportExtModelDataInitImpl extends AbstractDataInitImpl {
    protected static final Log logger = LogFactory.getLog(ReportExtModelDataInitImpl.class);

    @Override
    public void execInit(Long configId) {
        logger.info("------------ReportExtModelDataInitImpl init begin----------------");
        String result  = (String) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IReportExtModelHisDataUpdate", "execUpdate", new Object[]{});
        // Null or empty text counts as success; any other reply becomes the exception's message.
        if(!StringUtils.isEmpty(result)){
            throw new KDBizException(new ErrorCode("execInit",result),new Object[]{});
        }
        logger.info("------------ReportExtModelDataInitImpl init end----------------");

    }
}

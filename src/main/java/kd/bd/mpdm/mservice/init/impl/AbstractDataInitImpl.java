/*
 * Runs a data-initialization plugin either inline or on a one-off pooled thread that carries the
 * request context. Subclasses implement execInit. Inline, any exception goes straight to the
 * caller and no status is written here. In thread mode, the thread itself writes the end status,
 * time, result and run count to t_mpdm_datainitconfig.
 */
package kd.bd.mpdm.mservice.init.impl;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

/**
 * 数据初始化插件基类：调度任务 MpdmDataInitExecTask 通过 startInit 执行 execInit
 */
public abstract class AbstractDataInitImpl {
    private static final Log logger = LogFactory.getLog(AbstractDataInitImpl.class);

    /** 多线程模式下由线程自行更新执行结果（执行次数加 1） */
    private static final String UPDATESQL_END_STATUS = " update t_mpdm_datainitconfig set fexecstatus = ?,fexecendtime = ?,fexecresult = ?,fexecresult_tag = ?,fexeccount = fexeccount + 1 where fid = ?";
    /**
     * Application name used to load the localized result strings.
     */
    private static final String KEY_APPLYNAME = "bd-mpdm-mservice";

    /** 执行初始化，出错时抛出异常 */
    public abstract void execInit(Long configId);

    /**
     * 非多线程模式直接执行（异常交由调度任务记录）；多线程模式在线程中执行并写结束状态：成功 C，失败 D
     */
    public void startInit(Long configId, boolean isThreadMode) {
        if (!isThreadMode) {
            execInit(configId);
            return;
        }
        // The task name includes the config id, which sets one config's task apart from another's.
        ThreadPools.executeOnceIncludeRequestContext("mpdm-datainit-" + configId, () -> {
            String endStatus = "C";
            String execResult = "ok";
            // On success, the stored detail text names the instance that ran the task.
            String execResultText = String.format(ResManager.loadKDString("执行实例：%1$s", "MpdmDataInitExecTask_3", KEY_APPLYNAME), Instance.getInstanceId());
            try {
                execInit(configId);
            } catch (Exception ex) {
                logger.error(ex);
                endStatus = "D";
                execResultText = ExceptionUtils.getExceptionStackTraceMessage(ex);
                // The short result is cut to 240 characters, while the full stack trace text goes
                // into fexecresult_tag.
                execResult = String.format(ResManager.loadKDString("发生错误：%1$s", "MpdmDataInitExecTask_2", KEY_APPLYNAME), execResultText);
                if (execResult.length() > 240) {
                    execResult = execResult.substring(0, 240);
                }
            }
            // Runs after the try block on success or failure, so every threaded run records its
            // status and increments fexeccount.
            DB.execute(DBRoute.of("scm"), UPDATESQL_END_STATUS, new Object[] {endStatus, new Date(), execResult, execResultText, configId});
        });
    }
}

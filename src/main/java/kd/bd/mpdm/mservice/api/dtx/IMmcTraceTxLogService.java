package kd.bd.mpdm.mservice.api.dtx;

import java.util.Set;

/**
 * mmc 事务日志追踪接口
 */
public interface IMmcTraceTxLogService {

    /** 构建事务日志查询关键字 */
    Set<String> buildQueryKeys(Object pk, String entityId);
}

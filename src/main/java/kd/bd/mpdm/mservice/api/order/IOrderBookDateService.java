package kd.bd.mpdm.mservice.api.order;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 工单记账日期服务
 */
public interface IOrderBookDateService {

    /** 根据工单分录id更新生产订单的日期 */
    void modBookDate(Set<Long> manuEntryidSet, String modetype, String pageEntity, String opType);

    /** 获取工单分录关闭记账日期 */
    Map<Long, Date> getCloseBookDate(String manEntity, Set<Long> manEntIdSet);
}

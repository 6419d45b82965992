package kd.sdk.mmc.mpdm;

/**
 * mpdm-SDK服务入口，由应用启动时赋值
 */
public class MpdmInitializer {
    /** 计划口径助手SDK */
    public static IPlanScopeHelperSDKService iplanScopeHelperSDKService;
    /** 默认计划员/计划部门SDK */
    public static IProgrammeSDKService iprogrammeSDKService;
    /** 物料替换方案SDK */
    public static IMatReplacePlanSDKService iMatReplacePlanSDKService;
    /** 按数量替换SDK */
    public static IReplaceByQtySDKService iReplaceByQtySDKService;
    /** 事务类型SDK */
    public static ITransactionTypeSDKService iTransactionTypeSDKService;
}

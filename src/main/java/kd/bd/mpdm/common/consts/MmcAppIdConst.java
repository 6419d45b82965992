package kd.bd.mpdm.common.consts;

/**
 * 制造云各应用的应用标识（权限升级使用）
 */
public class MmcAppIdConst {
    /** 库存管理（制造领域） */
    public static final String APP_IM = "mmc_im";
    /** 生产工单 */
    public static final String APP_POM = "mmc_pom";
    /** 车间管理 */
    public static final String APP_SFC = "mmc_sfc";
    /** 工序工单 */
    public static final String APP_PROP = "mmc_prop";
    /** 制造基础数据 */
    public static final String APP_MPDM = "mmc_mpdm";
    /** 工厂建模 */
    public static final String APP_FMM = "mmc_fmm";
    /** 委外工单 */
    public static final String APP_OM = "mmc_om";
}

package kd.bd.mpdm.common.consts;

/**
 * 制造云权限项标识（权限升级使用）
 */
public class MmcPermItemConst {
    /** 生成 */
    public static final String ITEM_GENERATE = "mmc_generate";
    /** 倒冲 */
    public static final String ITEM_BACK_FLUSH = "mmc_backflush";
    /** 反倒冲 */
    public static final String ITEM_UN_BACK_FLUSH = "mmc_unbackflush";
    /** 更新倒冲 */
    public static final String ITEM_UPDATE_BACK_FLUSH = "mmc_updatebackflush";
    /** MRP 计算 */
    public static final String ITEM_MRP_CPS = "mmc_mrpcps";
    /** 计划确认 */
    public static final String ITEM_PLAN_CONFIRM = "mmc_planconfirm";
    /** 修改下达时间 */
    public static final String ITEM_MOD_TRANSMIT_TIME = "mmc_modtransmittime";
    /** 修改关闭时间 */
    public static final String ITEM_MOD_CLOSE_TIME = "mmc_modclosetime";
    /** 修改记账日期 */
    public static final String ITEM_MOD_BOOK_DATE_POM = "mmc_modbookdatepom";
    /** 设为默认 */
    public static final String ITEM_SET_DEFAULT = "mmc_setdefault";
}

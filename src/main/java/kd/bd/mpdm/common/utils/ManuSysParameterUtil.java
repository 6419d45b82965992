/*
 * Derives sibling entity names within one application family from an entity key.
 */
package kd.bd.mpdm.common.utils;

/**
 * 制造系统参数工具
 */
public class ManuSysParameterUtil {

    /**
     * 取同一应用族（标识首个“_”前的部分，如 pom、prop、om）下另一类单据的实体标识。
     *
     * @param type order 生产工单、stock 组件清单、xstock 组件清单变更
     * @param entityKey 当前单据实体标识
     */
    public static String getAnotherEntryKey(String type, String entityKey) {
        // Keeps the text up to and including the first "_". For example, "prop_mftorder" gives
        // "prop_". A key without "_" gives an empty prefix, so "stock" returns "mftstock".
        String family = entityKey.substring(0, entityKey.indexOf('_') + 1);
        switch (type) {
            case "order":
                return family + "mftorder";
            case "stock":
                return family + "mftstock";
            case "xstock":
                return family + "xmftstock";
            default:
                // An unknown type returns null, so callers must check before using the name.
                return null;
        }
    }
}

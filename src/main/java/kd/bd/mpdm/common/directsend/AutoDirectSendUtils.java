/*
 * Pushes source-bill entries to direct-send bills, one organization at a time, through that
 * organization's conversion rule. The maps may come from parsed JSON, where keys are strings and
 * numbers may be Integer or Long. So the entries are read through raw Map and Collection views,
 * and rule lookup compares keys as strings.
 */
package kd.bd.mpdm.common.directsend;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 自动生成直送单工具
 */
public class AutoDirectSendUtils {

    private static final Log logger = LogFactory.getLog(AutoDirectSendUtils.class);

    /**
     * 按组织，把单据的分录通过该组织的转换规则下推生成直送单并保存。
     * 两个 Map 来自解析后的 JSON：键为字符串，值为列表，数字为 Integer 或 Long。
     *
     * @param orgAndEntryIds 组织 -> 分录 id
     * @param orgIdAndRuleId 组织 -> 转换规则 id
     * @param entityName 源单实体标识
     */
    public static void genDirectdelbill(Map<String, Set<Object>> orgAndEntryIds, Map<Long, Long> orgIdAndRuleId, String entityName) {
        if (orgAndEntryIds == null || orgIdAndRuleId == null || entityName == null) {
            return;
        }
        // The entry map is walked through a raw view, so non-Set values from parsed JSON do not
        // fail a generic cast. Any Collection is accepted.
        for (Map.Entry<?, ?> orgEntry : ((Map<?, ?>) orgAndEntryIds).entrySet()) {
            Object ruleId = getRuleId(orgIdAndRuleId, orgEntry.getKey());
            Collection<?> entryIds = (Collection<?>) orgEntry.getValue();
            // An organization without a rule or without entries is logged and skipped. The
            // remaining organizations are still pushed.
            if (ruleId == null || entryIds == null || entryIds.isEmpty()) {
                logger.info("AutoDirectSendUtils: org " + orgEntry.getKey() + " has no conversion rule or no entries.");
                continue;
            }
            ConvertServiceHelper.pushAndSave(entityName, ruleId, entryIds);
        }
    }

    /** 组织的转换规则：键可能是字符串或数字 */
    private static Object getRuleId(Map<?, ?> orgIdAndRuleId, Object org) {
        // Comparing String.valueOf forms lets the key "101" match a Long or Integer key 101. The
        // first such entry wins.
        String orgKey = String.valueOf(org);
        for (Map.Entry<?, ?> ruleEntry : orgIdAndRuleId.entrySet()) {
            if (orgKey.equals(String.valueOf(ruleEntry.getKey()))) {
                return ruleEntry.getValue();
            }
        }
        return null;
    }
}

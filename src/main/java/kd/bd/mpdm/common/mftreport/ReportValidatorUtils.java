/*
 * Maps a report bill entity to the work-order entity it reports against, with null for any other
 * entity.
 */
package kd.bd.mpdm.common.mftreport;

/**
 * 汇报单校验工具
 */
public class ReportValidatorUtils {

    /**
     * 汇报单对应的生产工单实体标识，未知汇报单返回 null
     */
    public static String getOrderKeyByReportKey(String reportKey) {
        if ("pom_mftorderreport".equals(reportKey) || "sfc_processreportbill".equals(reportKey)) {
            return "pom_mftorder";
        }
        if ("prop_mftorderreport".equals(reportKey) || "prop_processreportbill".equals(reportKey)) {
            return "prop_mftorder";
        }
        return null;
    }
}

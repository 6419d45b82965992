package kd.sdk.mmc.mpdm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * mpdm-提供模块间服务（默认计划员、计划部门）
 */
public interface IProgrammeSDKService {

    /** 获取默认计划员 */
    DynamicObject getDefaultProgrammer(Map<String, Object> map);

    /** 获取默认计划部门 */
    DynamicObject getDefaultDept(Map<String, Object> map);

    /** 批量获取默认计划员 */
    Map<Long, Object> getBatchDefaultProgrammer(List<Map<String, Object>> orders, Long org, Long transactptypeid);
}

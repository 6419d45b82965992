/*
 * Gives other modules default planner and planning department lookups by delegating to
 * ProgrammeServiceImpl. A new instance is created for each call, and the input map or order list
 * is passed through unchanged.
 */
package kd.bd.mpdm.mservice.sdk.impl;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.mservice.order.ProgrammeServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mmc.mpdm.IProgrammeSDKService;

/**
 * mpdm-提供模块间服务实现
 *
 */
public class ProgrammeSDKServiceImpl implements IProgrammeSDKService {
    /**
     * 获取默认计划员
     *
     * @return 计划员
     */
    @Override
    public DynamicObject getDefaultProgrammer(Map<String, Object> map) {
        ProgrammeServiceImpl programmeService = new ProgrammeServiceImpl();

        return programmeService.getDefaultProgrammer(map);
    }

    /**
     * 获取默认计划部门
     *
     * @return 计划部门
     */
    @Override
    public DynamicObject getDefaultDept(Map<String, Object> map) {
        ProgrammeServiceImpl programmeService = new ProgrammeServiceImpl();

        return programmeService.getDefaultDept(map);
    }

    /**
     * This is the batch form of the planner lookup. It takes a list of order maps plus an org id
     * and a transaction type id, and returns the service's map from Long keys to planner values.
     */
    @Override
    public Map<Long, Object> getBatchDefaultProgrammer(List<Map<String, Object>> orders, Long org, Long transactptypeid) {
        ProgrammeServiceImpl programmeService = new ProgrammeServiceImpl();

        // All three arguments reach the service as given, including any null org or type id.
        return programmeService.getBatchDefaultProgrammer(orders, org, transactptypeid);
    }
}

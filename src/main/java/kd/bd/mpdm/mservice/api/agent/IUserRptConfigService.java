package kd.bd.mpdm.mservice.api.agent;

import java.util.Map;

/**
 * 用户报表配置服务
 */
public interface IUserRptConfigService {

    /** 查询用户配置 */
    Map<String, Object> queryConfig(Map<String, Object> params);

    /** 保存用户配置 */
    Map<String, Object> saveConfig(Map<String, Object> params);
}

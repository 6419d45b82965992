package kd.bd.mpdm.mservice.api.agent;

import java.util.Map;

/**
 * 数据ID查询服务
 */
public interface IDataIdQueryService {

    /** 按实体、字段和过滤条件查询数据 */
    Map<String, Object> query(Map<String, Object> params);
}

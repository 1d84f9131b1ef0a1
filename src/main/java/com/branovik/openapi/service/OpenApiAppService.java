package com.branovik.openapi.service;

import com.branovik.openapi.model.OpenApiAppVO;

/**
 * 开放接口应用信息查询服务接口。
 * <p>
 * 用于签名校验时获取应用信息（含AppSecret）。
 * </p>
 */
public interface OpenApiAppService {

    /**
     * 根据appId查询应用信息。
     *
     * @param appId 应用标识ID
     * @return 应用信息VO，未找到返回null
     */
    OpenApiAppVO getByAppId(String appId);
}

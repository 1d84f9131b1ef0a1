/*
 * Answers app lookups from the configured apps list, indexed by appId once at construction, so
 * later edits to that list are not seen.
 */
package com.branovik.openapi.service.impl;

import com.branovik.openapi.autoconfigure.OpenApiAuthProperties;
import com.branovik.openapi.model.OpenApiAppVO;
import com.branovik.openapi.service.OpenApiAppService;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 默认开放接口应用信息查询实现类（基于配置缓存）。
 * <p>
 * 应用配置在构造时按appId缓存在内存中。
 * </p>
 */
public class DefaultOpenApiAppServiceImpl implements OpenApiAppService {

    private final Map<String, OpenApiAppVO> appMap;

    public DefaultOpenApiAppServiceImpl(OpenApiAuthProperties properties) {
        // Two configured apps with the same appId make Collectors.toMap throw
        // IllegalStateException here.
        this.appMap = properties.getApps().stream()
                .collect(Collectors.toMap(OpenApiAppVO::getAppId, Function.identity()));
    }

    @Override
    public OpenApiAppVO getByAppId(String appId) {
        return appMap.get(appId);
    }
}

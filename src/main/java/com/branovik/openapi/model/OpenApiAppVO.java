package com.branovik.openapi.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 应用凭证模型
 */
@Data
@Accessors(chain = true)
public class OpenApiAppVO {

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 应用密钥
     */
    private String appSecret;

    /**
     * 允许访问的域名
     */
    private String allowDomain;
}

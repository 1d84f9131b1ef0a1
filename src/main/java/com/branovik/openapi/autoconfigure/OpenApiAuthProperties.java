package com.branovik.openapi.autoconfigure;

import com.branovik.openapi.model.OpenApiAppVO;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * OpenAPI签名验签配置项
 * <p>
 * 配置项前缀：open-api.auth，示例配置：
 * <pre>
 * open-api:
 *   auth:
 *     enabled: true
 *     apps:
 *       - app-id: test-app
 *         app-name: 测试应用
 *         app-secret: test-secret-xxx
 *         allow-domain: 192.168.1.*
 * </pre>
 *
 */
@Data
@ConfigurationProperties(prefix = "open-api.auth")
public class OpenApiAuthProperties {

    /**
     * 是否启用签名验签功能，默认开启
     */
    private boolean enabled = true;

    /**
     * 拦截路径模式，默认 "/openApi/**"
     * <p>
     * 支持Ant风格路径表达式，如 "/openApi/**"、"/api/v1/**" 等
     */
    private String pathPatterns = "/openApi/**";

    /**
     * 时间戳有效期，单位：秒。请求时间与服务器时间差超过此值则拒绝。
     * <p>
     * 默认 300 秒（5分钟）
     */
    private long timeout = 300;

    /**
     * 是否启用防重放攻击（Nonce去重校验），默认开启
     */
    private boolean replayProtection = true;

    /**
     * Nonce缓存过期时间，单位：秒。建议 >= timeout
     * <p>
     * 默认 300 秒（5分钟）
     */
    private long nonceExpire = 300;

    /**
     * 应用凭证列表，当 {@link com.branovik.openapi.service.impl.DefaultOpenApiAppServiceImpl} 为默认实现时生效
     */
    private List<OpenApiAppVO> apps = new ArrayList<>();
}

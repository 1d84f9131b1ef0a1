package com.branovik.openapi.autoconfigure;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovik.openapi.interceptor.OpenApiSignatureInterceptor;
import com.branovik.openapi.service.OpenApiAppService;
import com.branovik.openapi.service.OpenApiSignatureService;
import com.branovik.openapi.service.impl.DefaultOpenApiAppServiceImpl;
import com.branovik.openapi.service.impl.DefaultOpenApiSignatureServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * OpenAPI签名验签自动配置类
 * <p>
 * 提供以下Bean：
 * <ul>
 *   <li>{@link OpenApiAppService} — 应用凭证服务（默认从配置文件读取，可被覆盖）</li>
 *   <li>{@link OpenApiSignatureService} — 签名验签服务（默认实现，可被覆盖）</li>
 *   <li>{@link OpenApiSignatureInterceptor} — Spring MVC签名验签拦截器</li>
 *   <li>{@link WebMvcConfigurer} — 拦截器注册配置</li>
 *   <li>{@code NonceCleaner} — Nonce过期数据自动清理定时任务</li>
 * </ul>
 * <p>
 * 配置项通过 {@code open-api.auth.*} 前缀在 application.yml 中配置。
 * 应用凭证服务与签名验签服务使用 {@link ConditionalOnMissingBean} 支持开发自定义覆盖。
 */
@AutoConfiguration
@EnableConfigurationProperties(OpenApiAuthProperties.class)
@ConditionalOnProperty(prefix = "open-api.auth", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableScheduling
public class OpenApiAuthAutoConfigure {

    private static final Logger log = LoggerFactory.getLogger(OpenApiAuthAutoConfigure.class);

    // ==================== 核心 Service Bean ====================

    /**
     * 应用凭证服务 — 默认从 application.yml 配置读取
     * <p>
     * 开发可自行定义 OpenApiAppService Bean 来接入数据库等持久化存储
     *
     * @param properties 配置项
     * @return 应用凭证服务
     */
    @Bean
    @ConditionalOnMissingBean(OpenApiAppService.class)
    public OpenApiAppService openApiAppService(OpenApiAuthProperties properties) {
        // Reads credentials from open-api.auth.apps and is skipped whenever the context already
        // holds another OpenApiAppService.
        return new DefaultOpenApiAppServiceImpl(properties);
    }

    /**
     * 签名验签服务 — 默认实现
     * <p>
     * 开发可自行定义 OpenApiSignatureService Bean 来完全自定义验签逻辑
     *
     * @param openApiAppService 应用凭证服务
     * @param properties        配置项
     * @return 签名验签服务
     */
    @Bean
    @ConditionalOnMissingBean
    public OpenApiSignatureService openApiSignatureService(OpenApiAppService openApiAppService,
                                                            OpenApiAuthProperties properties) {
        // With no type given, the condition checks for the return type, so any user-defined
        // OpenApiSignatureService replaces this one and is also what the interceptor and nonce
        // cleaner receive.
        return new DefaultOpenApiSignatureServiceImpl(openApiAppService, properties);
    }

    // ==================== 拦截器 ====================

    /**
     * OpenAPI签名验签拦截器
     *
     * @param signatureService 签名验签服务
     * @param objectMapper      Jackson对象映射器
     * @return 签名验签拦截器
     */
    @Bean
    public OpenApiSignatureInterceptor openApiSignatureInterceptor(
            OpenApiSignatureService signatureService,
            ObjectMapper objectMapper) {
        // Not conditional: the interceptor is always built while open-api.auth.enabled is true or
        // unset, using whichever signature service was chosen above.
        return new OpenApiSignatureInterceptor(signatureService, objectMapper);
    }

    /**
     * 拦截器注册配置
     * <p>
     * 通过配置项 {@code open-api.auth.path-patterns} 控制拦截路径，
     * 默认为 {@code /openApi/**}
     *
     * @param interceptor OpenAPI签名验签拦截器
     * @param properties 配置项
     * @return WebMvc配置器
     */
    @Bean
    public WebMvcConfigurer openApiAuthWebMvcConfigurer(OpenApiSignatureInterceptor interceptor,
                                                         OpenApiAuthProperties properties) {
        // Registration happens when Spring MVC builds its interceptor list, which is also when the
        // log line below is written.
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // pathPatterns is passed as a single pattern, so a comma-separated value is not
                // split into several. Requests outside it reach their handlers unverified.
                registry.addInterceptor(interceptor)
                        .addPathPatterns(properties.getPathPatterns());
                log.info("OpenAPI signature interceptor registered for path: {}", properties.getPathPatterns());
            }
        };
    }

    // ==================== 定时任务 ====================

    /**
     * Nonce过期数据清理定时任务
     * <p>
     * 每60秒调用 {@link OpenApiSignatureService#cleanExpiredNonces()} 清理过期nonce
     * <p>
     * 仅当 {@code replay-protection=true} 时生效（默认开启）
     *
     * @param signatureService 签名验签服务
     * @return nonce清理定时任务
     */
    @Bean
    @ConditionalOnProperty(prefix = "open-api.auth", name = "replay-protection", havingValue = "true", matchIfMissing = true)
    public NonceCleaner nonceCleaner(OpenApiSignatureService signatureService) {
        // Absent when replay-protection is false, so cleanExpiredNonces is then never scheduled.
        return new NonceCleaner(signatureService);
    }

    /**
     * Nonce清理定时任务内部类
     */
    public static class NonceCleaner {

        private static final Logger log = LoggerFactory.getLogger(NonceCleaner.class);

        private final OpenApiSignatureService signatureService;

        public NonceCleaner(OpenApiSignatureService signatureService) {
            this.signatureService = signatureService;
        }

        /**
         * 每60秒清理一次过期nonce
         */
        @Scheduled(fixedRate = 60000)
        public void clean() {
            // fixedRate counts 60000 ms from the start of each run, and the scheduler itself is
            // switched on by @EnableScheduling on the enclosing class.
            signatureService.cleanExpiredNonces();
        }
    }
}

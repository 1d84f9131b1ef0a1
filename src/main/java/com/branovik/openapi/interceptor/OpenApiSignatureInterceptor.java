package com.branovik.openapi.interceptor;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovik.openapi.service.OpenApiSignatureService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * OpenAPI签名验签拦截器
 * <p>
 * 拦截配置的路径（默认 /openApi/**）下的请求，调用 {@link OpenApiSignatureService} 完成验签。
 * 验签失败直接返回 HTTP 401（流式写入响应体）。
 *
 *
 */
@RequiredArgsConstructor
public class OpenApiSignatureInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(OpenApiSignatureInterceptor.class);

    private final OpenApiSignatureService signatureService;
    private final ObjectMapper objectMapper;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        //框架不需要考虑，开发者应该自己实现认证
        String authorization = StrUtil.blankToDefault(request.getHeader("Authorization"), request.getHeader("Proxy-Authorization"));
        if (StrUtil.isNotBlank(authorization)) {
            return true;
        }

        // Every request without an Authorization or Proxy-Authorization value must pass this
        // check.
        OpenApiSignatureService.VerifyResult result = signatureService.verify(request);
        if (result.isSuccess()) {
            return true;
        }

        // 验签失败，返回 401
        log.warn("OpenAPI signature verification failed: {}", result.getMessage());

        // Status, content type and encoding must be set before getWriter(), since the servlet
        // writer fixes its charset when it is obtained.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        // The body is {"code":401,"message":...}. Map.of throws NullPointerException if the result
        // message is null.
        response.getWriter().write(
                objectMapper.writeValueAsString(Map.of(
                        "code", HttpServletResponse.SC_UNAUTHORIZED,
                        "message", result.getMessage()
                ))
        );

        // Returning false ends the chain here, so the handler is never called and the 401 stands.
        return false;
    }
}

/*
 * Declares the check a signature verifier performs on an HTTP request, plus the pruning of its
 * stored nonces. Results come back as VerifyResult values that can only be built through ok() or
 * fail(), because the constructor is private. A passed check carries a null message, and a failed
 * one carries its reason.
 */
package com.branovik.openapi.service;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 开放接口签名验证服务接口。
 * <p>
 * 供签名验签拦截器调用，可由开发自定义实现覆盖默认实现。
 * </p>
 */
public interface OpenApiSignatureService {

    /**
     * 校验请求签名。
     *
     * @param request HTTP请求
     * @return 验签结果
     */
    VerifyResult verify(HttpServletRequest request);

    /**
     * 清理过期的nonce缓存。
     */
    void cleanExpiredNonces();

    /**
     * 验签结果。
     */
    @Getter
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    class VerifyResult {

        /**
         * 是否验签通过
         */
        private final boolean success;

        /**
         * 失败原因，验签通过时为null
         */
        private final String message;

        public static VerifyResult ok() {
            return new VerifyResult(true, null);
        }

        public static VerifyResult fail(String message) {
            return new VerifyResult(false, message);
        }
    }
}

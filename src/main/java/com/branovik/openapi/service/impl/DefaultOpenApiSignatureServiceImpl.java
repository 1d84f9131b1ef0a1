/*
 * Decides whether an HTTP request comes from a configured app by checking the required headers,
 * the app lookup, the source domain, the timestamp window, nonce reuse and the HMAC signature in
 * that order, and returns the first failure. Accepted nonces stay in a shared concurrent map until
 * cleanExpiredNonces removes them by age.
 */
package com.branovik.openapi.service.impl;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;

import com.branovik.openapi.autoconfigure.OpenApiAuthProperties;
import com.branovik.openapi.constant.OpenApiVars;
import com.branovik.openapi.model.OpenApiAppVO;
import com.branovik.openapi.service.OpenApiAppService;
import com.branovik.openapi.service.OpenApiSignatureService;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认开放接口签名验证服务实现类。
 * <p>
 * 实现流程：
 * <ol>
 *   <li>检查必填请求头（x-appid/x-signature/x-nonce/x-timestamp）</li>
 *   <li>调用OpenApiAppService查询App信息</li>
 *   <li>校验来源域名（Origin/Referer是否匹配App配置）</li>
 *   <li>校验timestamp是否在有效期内（防重放）</li>
 *   <li>开启防重放时校验nonce是否重复</li>
 *   <li>HmacSHA256算法验签</li>
 * </ol>
 * </p>
 */
public class DefaultOpenApiSignatureServiceImpl implements OpenApiSignatureService {

    private static final Logger log = LoggerFactory.getLogger(DefaultOpenApiSignatureServiceImpl.class);

    private final OpenApiAppService openApiAppService;
    private final OpenApiAuthProperties properties;
    /**
     * nonce缓存，key为{@code appId:nonce}，value为时间戳（秒）。
     * 过期条目由{@link #cleanExpiredNonces()}清理。
     */
    private final ConcurrentHashMap<String, Long> nonceCache = new ConcurrentHashMap<>();

    public DefaultOpenApiSignatureServiceImpl(OpenApiAppService openApiAppService, OpenApiAuthProperties properties) {
        this.openApiAppService = openApiAppService;
        this.properties = properties;
    }

    @Override
    public VerifyResult verify(HttpServletRequest request) {
        // Each header may be null when absent, and the blank check below rejects null, empty and
        // whitespace-only values alike.
        String appId = request.getHeader(OpenApiVars.APPID);
        String signature = request.getHeader(OpenApiVars.SIGNATURE);
        String nonce = request.getHeader(OpenApiVars.NONCE);
        String timestamp = request.getHeader(OpenApiVars.TIMESTAMP);

        // 1. 检查必填请求头
        if (StrUtil.hasBlank(appId, signature, nonce, timestamp)) {
            return VerifyResult.fail("Missing required headers: x-appid, x-signature, x-nonce, x-timestamp");
        }

        // 2. 查询App信息
        OpenApiAppVO appConfig = openApiAppService.getByAppId(appId);
        if (appConfig == null) {
            return VerifyResult.fail("Invalid appId: " + appId);
        }

        // 3. 校验来源域名
        if (StrUtil.isNotBlank(appConfig.getAllowDomain())) {
            String origin = request.getHeader("Origin");
            if (StrUtil.isBlank(origin)) {
                origin = request.getHeader("Referer");
            }
            // The allowed-domain value is regex-escaped, then each escaped asterisk is turned back
            // into .*, so the asterisk is the only wildcard. The resulting pattern only needs to
            // occur somewhere in the Origin or Referer value; for example, a pattern *.x becomes
            // .*\.x.
            if (StrUtil.isBlank(origin) || !ReUtil.contains(ReUtil.escape(appConfig.getAllowDomain()).replace("\\*", ".*"), origin)) {
                return VerifyResult.fail("Domain is deny: " + origin);
            }
        }

        // 4. 校验timestamp有效期（防重放）
        long requestTime;
        try {
            requestTime = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            return VerifyResult.fail("Invalid timestamp format");
        }
        // Timestamps are compared in whole seconds, so clients must send epoch seconds, not
        // milliseconds.
        long now = System.currentTimeMillis() / 1000;
        // The window is symmetric: with a timeout of 300 and now at 1000, values from 700 to 1300
        // pass while 690 (a difference of 310) fails, so future-dated requests are allowed too.
        if (Math.abs(now - requestTime) > properties.getTimeout()) {
            return VerifyResult.fail("Request expired");
        }

        // 5. 校验nonce重复（防重放）
        if (properties.isReplayProtection()) {
            String nonceKey = appId + ":" + nonce;
            // putIfAbsent is atomic, so when two concurrent requests carry the same appId and
            // nonce, only one gets null and proceeds.
            Long existing = nonceCache.putIfAbsent(nonceKey, now);
            if (existing != null) {
                return VerifyResult.fail("Duplicate nonce");
            }
        }

        // 6. HMAC-SHA256验签
        String signStr = appId + nonce + timestamp;
        HMac hmac = new HMac(HmacAlgorithm.HmacSHA256, appConfig.getAppSecret().getBytes(StandardCharsets.UTF_8));
        // The expected signature is the hex HMAC-SHA256 of appId, nonce and timestamp joined with
        // no separator, keyed by the app secret in UTF-8. The comparison below ignores the case of
        // hex letters.
        String expectedSignature = hmac.digestHex(signStr);

        if (!StrUtil.equalsIgnoreCase(signature, expectedSignature)) {
            // Releases the nonce reserved above, so a bad signature does not use it up for a
            // later, correctly signed request.
            nonceCache.remove(appId + ":" + nonce);
            return VerifyResult.fail("Signature verification failed");
        }

        return VerifyResult.ok();
    }

    @Override
    public void cleanExpiredNonces() {
        long now = System.currentTimeMillis() / 1000;
        long expireThreshold = now - properties.getNonceExpire();
        // Entries stored strictly before the threshold are removed: with nonceExpire at 600 and
        // now at 2000, an entry stored at 1399 goes while one stored at 1400 stays.
        nonceCache.entrySet().removeIf(entry -> entry.getValue() < expireThreshold);
    }
}

package com.branovik.openapi.interceptor;

import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;

import com.branovik.openapi.constant.OpenApiVars;
import com.branovik.openapi.example.ExampleApplication;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * Requests to the example application, whose library beans come from AutoConfiguration.imports.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
public class OpenApiSignatureInterceptorTest {

    @Autowired
    private MockMvc mvc;

    /**
     * Adds the four headers a client sends, signed as the README tells.
     */
    public static RequestPostProcessor signed(String appId, String secret, String nonce, String timestamp) {
        // HMAC-SHA256 is keyed with the UTF-8 secret and run over appId, nonce and timestamp
        // joined with no separator, then hex-encoded. The signature is computed once, so every use
        // of the returned post-processor sends identical headers.
        String signature = new HMac(HmacAlgorithm.HmacSHA256, secret.getBytes(StandardCharsets.UTF_8))
                .digestHex(appId + nonce + timestamp);
        return request -> {
            request.addHeader(OpenApiVars.APPID, appId);
            request.addHeader(OpenApiVars.NONCE, nonce);
            request.addHeader(OpenApiVars.TIMESTAMP, timestamp);
            request.addHeader(OpenApiVars.SIGNATURE, signature);
            return request;
        };
    }

    public static String now() {
        // Gives whole seconds, not milliseconds, for example 12345678 ms becomes "12345". The
        // one-hour subtraction in verifyRules relies on this.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static RequestPostProcessor signed(String appId, String secret) {
        // A random UUID nonce keeps separate calls from tripping the duplicate-nonce check.
        return signed(appId, secret, UUID.randomUUID().toString(), now());
    }

    /**
     * Every refusal is expected to be HTTP 401, with the reason in the JSON body's message field.
     */
    private void refused(RequestPostProcessor request, String message) throws Exception {
        mvc.perform(get("/openApi/hello").with(request))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.message").value(message));
    }

    @Test
    void signedRequestPassesAndUnsignedIsRefusedOnlyUnderPathPatterns() throws Exception {
        mvc.perform(get("/openApi/hello").with(signed("test-app", "test-secret")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value("hello, signed caller"));
        // Sending no headers at all gives a 401 whose body holds both a numeric code and a
        // message.
        mvc.perform(get("/openApi/hello"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.code").value(401))
                .andExpect(jsonPath("$.message", startsWith("Missing required headers")));
        mvc.perform(get("/public/hello")).andExpect(status().isOk());
    }

    @Test
    void verifyRules() throws Exception {
        refused(signed("nope", "test-secret"), "Invalid appId: nope");

        // Without an Origin or Referer header, the refusal message shows the domain as null.
        refused(signed("web-app", "web-secret"), "Domain is deny: null");
        mvc.perform(get("/openApi/hello").with(signed("web-app", "web-secret"))
                .header("Origin", "https://example.com")).andExpect(status().isOk());
        mvc.perform(get("/openApi/hello").with(signed("web-app", "web-secret"))
                .header("Referer", "https://example.com/page")).andExpect(status().isOk());
        mvc.perform(get("/openApi/hello").with(signed("lan-app", "lan-secret"))
                .header("Origin", "http://192.168.1.20:8080")).andExpect(status().isOk());
        mvc.perform(get("/openApi/hello").with(signed("lan-app", "lan-secret"))
                .header("Origin", "http://192.168.2.20:8080")).andExpect(status().isUnauthorized());

        // A timestamp that is not a number is reported as a format error rather than as expired.
        refused(signed("test-app", "test-secret", UUID.randomUUID().toString(), "soon"), "Invalid timestamp format");
        String hourAgo = String.valueOf(Long.parseLong(now()) - 3600);
        refused(signed("test-app", "test-secret", UUID.randomUUID().toString(), hourAgo), "Request expired");

        // Reusing one post-processor resends the same nonce, so the second call is refused as a
        // replay.
        RequestPostProcessor once = signed("test-app", "test-secret");
        mvc.perform(get("/openApi/hello").with(once)).andExpect(status().isOk());
        refused(once, "Duplicate nonce");

        // The appId, nonce and timestamp are all valid, so only the HMAC mismatch can cause this
        // refusal.
        refused(signed("test-app", "wrong-secret"), "Signature verification failed");
    }

    @Test
    void authorizationHeaderIsLeftToTheApplication() throws Exception {
        // None of the four signature headers are sent, yet a request carrying an Authorization
        // header is expected to reach the endpoint with 200.
        mvc.perform(get("/openApi/hello").header("Authorization", "Bearer token"))
                .andExpect(status().isOk());
    }
}

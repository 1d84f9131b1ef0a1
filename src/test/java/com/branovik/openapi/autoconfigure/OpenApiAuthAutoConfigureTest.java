/*
 * Tests the auto-configuration in fresh web contexts that hold Jackson, this library's
 * auto-configuration and one app, test-app, defined in properties. The tests check which beans
 * each property setting turns on or off. They also check that an OpenApiAppService bean the user
 * declares is used instead of the property apps. Each run call starts a new context, so a nonce
 * recorded in one run is not seen in the next. This is why the same request n4 is accepted first
 * in both runs of the nonce test.
 */
package com.branovik.openapi.autoconfigure;

import static com.branovik.openapi.interceptor.OpenApiSignatureInterceptorTest.now;
import static com.branovik.openapi.interceptor.OpenApiSignatureInterceptorTest.signed;
import static org.assertj.core.api.Assertions.assertThat;

import com.branovik.openapi.interceptor.OpenApiSignatureInterceptor;
import com.branovik.openapi.model.OpenApiAppVO;
import com.branovik.openapi.service.OpenApiAppService;
import com.branovik.openapi.service.OpenApiSignatureService;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.assertj.AssertableWebApplicationContext;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

class OpenApiAuthAutoConfigureTest {

    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class, OpenApiAuthAutoConfigure.class))
            .withPropertyValues("open-api.auth.apps[0].app-id=test-app", "open-api.auth.apps[0].app-secret=test-secret");

    /**
     * Calls the service bean directly, without the interceptor, by applying the post-processor to
     * a new mock request. The result is turned into "ok" or the failure message, so each assertion
     * compares a single string.
     */
    private static String verify(AssertableWebApplicationContext context, RequestPostProcessor request) {
        MockHttpServletRequest servletRequest = request.postProcessRequest(new MockHttpServletRequest());
        OpenApiSignatureService.VerifyResult result = context.getBean(OpenApiSignatureService.class).verify(servletRequest);
        return result.isSuccess() ? "ok" : result.getMessage();
    }

    @Test
    void conditions() {
        runner.withPropertyValues("open-api.auth.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(OpenApiSignatureInterceptor.class));

        // The lambda knows only db-app and returns null for every other appId, which the service
        // reports as an invalid appId.
        OpenApiAppService ownApps = appId -> "db-app".equals(appId)
                ? new OpenApiAppVO().setAppId(appId).setAppSecret("db-secret") : null;
        runner.withBean(OpenApiAppService.class, () -> ownApps).run(context -> {
            assertThat(context).hasSingleBean(OpenApiAppService.class);
            assertThat(verify(context, signed("db-app", "db-secret", "n1", now()))).isEqualTo("ok");
            // test-app is still in the properties, yet it is refused, which shows the user's bean
            // replaces the property-based lookup rather than adding to it.
            assertThat(verify(context, signed("test-app", "test-secret", "n2", now()))).isEqualTo("Invalid appId: test-app");
        });

        // With replay protection off, no cleaner bean exists, and the same headers, including
        // nonce n3, pass twice.
        runner.withPropertyValues("open-api.auth.replay-protection=false").run(context -> {
            assertThat(context).doesNotHaveBean(OpenApiAuthAutoConfigure.NonceCleaner.class);
            RequestPostProcessor request = signed("test-app", "test-secret", "n3", now());
            assertThat(verify(context, request)).isEqualTo("ok");
            assertThat(verify(context, request)).isEqualTo("ok");
        });
    }

    @Test
    void nonceCleanerForgetsOnlyExpiredNonces() {
        RequestPostProcessor request = signed("test-app", "test-secret", "n4", now());
        // Setting nonce-expire to 0 makes a nonce stale at once. The sleep of over one second
        // guarantees it is past expiry when clean() runs, so the replayed request is accepted
        // again.
        runner.withPropertyValues("open-api.auth.nonce-expire=0").run(context -> {
            assertThat(verify(context, request)).isEqualTo("ok");
            Thread.sleep(1100);
            context.getBean(OpenApiAuthAutoConfigure.NonceCleaner.class).clean();
            assertThat(verify(context, request)).isEqualTo("ok");
        });
        // Under the default expiry the nonce is still fresh, so clean() keeps it and the replay is
        // refused.
        runner.run(context -> {
            assertThat(verify(context, request)).isEqualTo("ok");
            context.getBean(OpenApiAuthAutoConfigure.NonceCleaner.class).clean();
            assertThat(verify(context, request)).isEqualTo("Duplicate nonce");
        });
    }
}

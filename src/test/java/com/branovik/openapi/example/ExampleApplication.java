/*
 * Starts a small web application that has two GET endpoints returning fixed JSON maps. The
 * interceptor tests expect calls under /openApi/ to need a signature and /public/ to need none.
 */
package com.branovik.openapi.example;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用：启动后由自动配置注册签名验签拦截器，本类只提供两个接口。
 * <p>
 * 启动：{@code mvn spring-boot:test-run}
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 位于 /openApi/** 下，需要签名
     */
    @GetMapping("/openApi/hello")
    public Map<String, String> openApiHello() {
        // The tests match this exact text through $.message to confirm a signed call got through.
        return Map.of("message", "hello, signed caller");
    }

    /**
     * 不在拦截路径内，无需签名
     */
    @GetMapping("/public/hello")
    public Map<String, String> publicHello() {
        return Map.of("message", "hello, anyone");
    }
}

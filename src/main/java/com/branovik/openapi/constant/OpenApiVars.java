package com.branovik.openapi.constant;

/**
 * OpenAPI framework request header and parameter key constants
 */
public interface OpenApiVars {

    /**
     * Application ID header
     */
    String APPID = "x-appid";

    /**
     * Signature header
     */
    String SIGNATURE = "x-signature";

    /**
     * Nonce header
     */
    String NONCE = "x-nonce";

    /**
     * Timestamp header
     */
    String TIMESTAMP = "x-timestamp";
}

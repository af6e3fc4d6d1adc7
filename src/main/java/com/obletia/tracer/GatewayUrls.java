package com.obletia.tracer;

public final class GatewayUrls {
    /**
     * Tracer assigns this list to AppConfig.baseUrl; each host is reached over HTTPS only.
     */
    static final String[] gatewayUrls = {
            "https://gw.primary-gateway.example/",
            "https://gw.backup-gateway.example/",
            "https://portal.example/",
    };
}

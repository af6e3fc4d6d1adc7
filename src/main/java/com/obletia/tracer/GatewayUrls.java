package com.obletia.tracer;

public final class GatewayUrls {
    /**
     * Tracer assigns this list to AppConfig.gatewayUrls; each host appears over HTTPS first, then
     * HTTP.
     */
    static final String[] gatewayUrls = {
            "https://gw.primary-gateway.example/",
            "https://gw.backup-gateway.example/",
            "https://portal.example/",
            "http://gw.primary-gateway.example/",
            "http://gw.backup-gateway.example/",
            "http://portal.example/",
    };
}

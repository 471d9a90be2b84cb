/*
 * Header names and helpers that add the client IP and the route prefix to a request being
 * forwarded.
 */
package com.lc.ibps.cloud.gateway.utils;

import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

/**
 * 路由请求头
 */
public class RouteUtil {

	/**客户端ip请求头*/
	public static final String HEADER_IP = "X-Real-IP";
	/**路由请求头，值为路由前缀*/
	public static final String HEADER_ROUTE = "X-Route";
	/**路由元数据中路由前缀的键*/
	public static final String ROUTE = "route";

	/**
	 * 添加客户端ip请求头
	 */
	public static void addHeaders(ServerHttpRequest request, String ip, ServerHttpRequest.Builder builder) {
		// A null ip adds no header; the request argument is not read.
		if (ip != null) {
			builder.header(HEADER_IP, ip);
		}
	}

	/**
	 * 添加路由请求头：路由元数据route，否则为配置路由的Path前缀
	 */
	public static void addRouteHeader(GatewayProperties properties, ServerWebExchange exchange, ServerHttpRequest.Builder builder) {
		// Without a matched route in the exchange attributes no route header is added.
		Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
		if (route == null) {
			return;
		}
		Object prefix = route.getMetadata().get(ROUTE);
		if (prefix == null) {
			prefix = properties.getRoutes().stream().filter(definition -> route.getId().equals(definition.getId()))
					.flatMap(definition -> definition.getPredicates().stream())
					.filter(predicate -> "Path".equals(predicate.getName()))
					.flatMap(predicate -> predicate.getArgs().values().stream())
					.findFirst().map(path -> path.replace("/**", "")).orElse(null);
		}
		if (prefix != null) {
			builder.header(HEADER_ROUTE, prefix.toString());
		}
	}
}

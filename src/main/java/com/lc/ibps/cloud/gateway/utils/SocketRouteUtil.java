package com.lc.ibps.cloud.gateway.utils;

import java.util.Collections;
import java.util.List;

import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;

/**
 * 动态Socket路由：/websocket/** 转发到Socket服务提供方
 */
public class SocketRouteUtil {

	/**Socket路由路径*/
	public static final String SOCKET_PATH = "/websocket/**";

	public static void addSocketRouter(DiscoveryClient discoveryClient, String socketProviderId,
			RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source,
			GatewayProperties properties, boolean exceptionEnabled) {
		// An empty list, and so no save and no refresh, results when discovery has no instance of
		// the provider or a configured ws route already targets it. The id gets a -socket suffix
		// so it differs from the plain route of the same service, and no StripPrefix is added, so
		// the backend still sees the /websocket/... path.
		DynamicRouteUtil.save(() -> discoveryClient.getInstances(socketProviderId).isEmpty()
				|| DynamicRouteUtil.isRouted(properties, socketProviderId, true) ? Collections.emptyList()
				: List.of(DynamicRouteUtil.definition(socketProviderId + "-socket", "lb:ws://" + socketProviderId, SOCKET_PATH)),
				routeDefinitionWriter, publisher, source, exceptionEnabled);
	}
}

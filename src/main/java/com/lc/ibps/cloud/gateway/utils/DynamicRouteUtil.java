/*
 * Builds gateway routes for services found through discovery, stores them through a
 * RouteDefinitionWriter and then publishes a RefreshRoutesEvent so the gateway reloads its routes.
 * addDynamicRouter decides which services get a route; save does the writing and the error
 * handling. SocketRouteUtil reuses isRouted, definition and save for its websocket route.
 */
package com.lc.ibps.cloud.gateway.utils;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.handler.predicate.PredicateDefinition;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;

import reactor.core.publisher.Mono;

/**
 * 动态路由：为服务发现中的服务添加 /{service-id}/** 路由
 */
public class DynamicRouteUtil {

	private static final Logger logger = LoggerFactory.getLogger(DynamicRouteUtil.class);

	public static void addDynamicRouter(DiscoveryClient discoveryClient, List<String> excludes, String providerId,
			RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source,
			GatewayProperties properties, boolean exceptionEnabled) {
		// Per service id, names in excludes and the provider id itself are skipped
		// case-insensitively, as are services that a configured non-ws route already targets. The
		// list is built inside the supplier, so a discovery failure falls under the same
		// exceptionEnabled rule in save.
		save(() -> discoveryClient.getServices().stream()
				.filter(serviceId -> excludes.stream().noneMatch(serviceId::equalsIgnoreCase))
				.filter(serviceId -> !serviceId.equalsIgnoreCase(providerId))
				.filter(serviceId -> !isRouted(properties, serviceId, false))
				.map(serviceId -> {
					RouteDefinition definition = definition(serviceId, "lb://" + serviceId, "/" + serviceId + "/**");
					// StripPrefix=1 drops the service segment, so /svc/a/b is forwarded to the
					// instance as /a/b.
					definition.setFilters(Collections.singletonList(new FilterDefinition("StripPrefix=1")));
					// The prefix is kept in metadata so RouteUtil can send it as the route header
					// without searching the configured routes.
					definition.getMetadata().put(RouteUtil.ROUTE, "/" + serviceId);
					return definition;
				}).collect(Collectors.toList()), routeDefinitionWriter, publisher, source, exceptionEnabled);
	}

	/**
	 * 配置路由中是否已有到该服务的(ws)路由
	 */
	static boolean isRouted(GatewayProperties properties, String serviceId, boolean ws) {
		return properties.getRoutes().stream().map(RouteDefinition::getUri)
				.map(uri -> uri.isOpaque() ? URI.create(uri.getSchemeSpecificPart()) : uri)
				.anyMatch(uri -> serviceId.equalsIgnoreCase(uri.getHost()) && uri.getScheme().startsWith("ws") == ws);
	}

	static RouteDefinition definition(String id, String uri, String path) {
		RouteDefinition definition = new RouteDefinition();
		definition.setId(id);
		definition.setUri(URI.create(uri));
		definition.setPredicates(Collections.singletonList(new PredicateDefinition("Path=" + path)));
		return definition;
	}

	/**
	 * 保存路由并刷新；异常开关打开时抛出异常，否则记录日志
	 */
	static void save(Supplier<List<RouteDefinition>> definitions, RouteDefinitionWriter routeDefinitionWriter,
			ApplicationEventPublisher publisher, Object source, boolean exceptionEnabled) {
		try {
			List<RouteDefinition> list = definitions.get();
			// An empty list saves nothing and publishes no refresh event.
			if (list.isEmpty()) {
				return;
			}
			for (RouteDefinition definition : list) {
				// block waits for each save in turn, so a failing save throws here, later
				// definitions are not saved and no refresh event is published.
				routeDefinitionWriter.save(Mono.just(definition)).block();
			}
			publisher.publishEvent(new RefreshRoutesEvent(source));
		} catch (RuntimeException e) {
			if (exceptionEnabled) {
				throw e;
			}
			logger.error("Add route failed: {}", e.getMessage(), e);
		}
	}
}

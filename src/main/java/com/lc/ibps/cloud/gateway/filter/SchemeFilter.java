/*
 * Rewrites the scheme of the routed target URL to https or http, depending on EnvUtil.isSsl, and
 * can count calls per route and target path. The target URL is read from an exchange attribute
 * that earlier gateway filters set; when that attribute is absent nothing happens. Counts live in
 * the static table cacheUriRecord, which every request shares and which is guarded by
 * synchronizing on the table itself.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.google.common.collect.TreeBasedTable;
import com.lc.ibps.base.core.util.EnvUtil;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

/**
 * 按http or https协议处理请求uri，并统计调用路径
 */
public class SchemeFilter implements GlobalFilter, Ordered {

	/**
	 * Off unless com.lc.gateway.uri.record.enabled is true; while off, recordUri does nothing.
	 */
	@Value(value = "${com.lc.gateway.uri.record.enabled:false}") 
	private boolean enabled;

	/**
	 * The row key is the route id, the column key is the target URL without its query string, and
	 * the value is the call count.
	 */
	public static final TreeBasedTable<String, String, AtomicLong> cacheUriRecord = TreeBasedTable.create();
    
    @Override
    public int getOrder() {
        return 10101;
    }

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		URI uri = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
		if(uri != null) {
			// lb、ws等地址交由其过滤器处理
			boolean http = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
			// 协议 http or https
			boolean enable = EnvUtil.isSsl();
			uri = upgradeConnection(uri, enable ? "https" : "http");
			// The rewritten URI is recorded even when its original scheme is not http or https,
			// but only http and https URIs are written back to the exchange.
			recordUri(exchange, uri);
			if(http) {
				exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, uri);
			}
		}

		return chain.filter(exchange);
	}
	/**
	 * 调用路径统计
	 */
	private void recordUri(ServerWebExchange exchange, URI uri) {
		if(enabled) {
			Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
			String routeId = route.getId();
			String fullUri = uri.toString();
			int idx = fullUri.indexOf("?");
			if(idx > -1) {
				fullUri = fullUri.substring(0, idx);
			}
			// Guava's TreeBasedTable is not thread-safe, so the contains-then-put sequence stays
			// inside this lock; otherwise two first calls could both create a counter.
			synchronized (cacheUriRecord) {
				if(cacheUriRecord.contains(routeId, fullUri)) {
					AtomicLong count = cacheUriRecord.get(routeId, fullUri);
					if (Objects.nonNull(count)) {
						count.incrementAndGet();
					}
				} else {
					AtomicLong count = new AtomicLong(1);
					cacheUriRecord.put(routeId, fullUri, count);
				}
			}
		}
	}
	  
	/**
	 * 协议升级 http or https
	 */
	private URI upgradeConnection(URI uri, String scheme) {
		UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUri(uri).scheme(scheme);
		if (uri.getRawQuery() != null) {
			// Example: the query q=a+b becomes q=a%20b. build(true) treats the parts as already
			// encoded, so the %20 is not encoded a second time.
			uriComponentsBuilder.replaceQuery(uri.getRawQuery().replace("+", "%20"));
		}
		return uriComponentsBuilder.build(true).toUri();
	}
    
}

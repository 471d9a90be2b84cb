/*
 * Removes the client IP that GatewayFilter stored in RequestLocal in proxy mode, then forwards the
 * request unchanged. Its LOWEST_PRECEDENCE order puts it after every other filter here that has a
 * lower order value.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.utils.RequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class GatewayPostFilter implements GlobalFilter, Ordered {
	private static final Logger logger = LoggerFactory.getLogger(GatewayPostFilter.class);
	
	private ApplicationConfig applicationConfig;
	
	@Autowired
	public void setApplicationConfig(ApplicationConfig applicationConfig) {
		this.applicationConfig = applicationConfig;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

		ServerHttpRequest request = exchange.getRequest();

		// The IP is resolved again only for the debug log; it is not compared with the stored
		// value.
		String ip = RequestUtil.getIpAddrByServerHttpRequest(request);

		if(logger.isDebugEnabled()) {
			logger.debug("running gateway post filter.");
			logger.debug("request ip {}.", ip);
		}
		
		//清除当前请求缓存的ip
		if(this.applicationConfig.isProxy()) {
			// Guarded by the same isProxy check that decides whether GatewayFilter stored
			// anything.
			RequestLocal.remove();
		}
		
		return chain.filter(exchange);
	}

	@Override
	public int getOrder() {
		return Ordered.LOWEST_PRECEDENCE;
	}
	
}

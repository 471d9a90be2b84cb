/*
 * Runs first among these filters on every request and rewrites the request before routing. It
 * resolves the client IP through RequestUtil and stores that IP in the RequestLocal holder when
 * ApplicationConfig says the gateway sits behind a proxy. It then uses RouteUtil to add headers
 * built from the IP and from the gateway's route properties. The rewritten request travels on in a
 * new exchange, and GatewayPostFilter clears the RequestLocal entry under the same proxy
 * condition.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.gateway.utils.RouteUtil;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class GatewayFilter implements GlobalFilter, Ordered {

	private static final Logger logger = LoggerFactory.getLogger(GatewayFilter.class);
	
	private ApplicationConfig applicationConfig;
	private GatewayProperties properties;
	
	/**
	 * The Environment argument is accepted but not kept.
	 */
	public GatewayFilter(Environment env) {
	}
	
	@Autowired
	public void setApplicationConfig(ApplicationConfig applicationConfig) {
		this.applicationConfig = applicationConfig;
	}

	@Autowired
	public void setProperties(GatewayProperties properties) {
		this.properties = properties;
	}

	/**
	 * 源头请求处理：记录代理情况下的ip，并添加请求头及路由头
	 */
	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

		// 前处理操作
		ServerHttpRequest request = exchange.getRequest();
		
		String uri = request.getURI().getPath();
		String ip = RequestUtil.getIpAddrByServerHttpRequest(request);
		
		if(logger.isDebugEnabled()) {
			logger.debug("running gateway filter.");
			logger.debug("request uri {}.", uri);
			logger.debug("request ip {}.", ip);
		}
		
		// The IP is placed in RequestLocal only in proxy mode; GatewayPostFilter removes it under
		// the same check, so the two filters must agree on isProxy.
		if(this.applicationConfig.isProxy()) {
			RequestLocalModel current = new RequestLocalModel(); 
			current.setIp(ip);  //单独存储代理情况下的ip
			RequestLocal.setCurrent(current);
		}
		exchange.getResponse().setStatusCode(HttpStatus.OK); 
		ServerHttpRequest.Builder builder = exchange.getRequest().mutate();
		addRouter(exchange, request, ip, builder);

		// ServerHttpRequest is immutable, so the headers added to the builder reach later filters
		// only through this newly built exchange.
		ServerWebExchange build = exchange.mutate().request(builder.build()).build();

		return chain.filter(build);
	}

	/**
	 * 添加请求头及路由头
	 */
	private void addRouter(ServerWebExchange exchange, ServerHttpRequest request, String ip, ServerHttpRequest.Builder builder) {
		// Plain request headers are added before the route header; both go into the same builder.
		RouteUtil.addHeaders(request, ip, builder);
		RouteUtil.addRouteHeader(properties, exchange, builder);
	}
	

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}

}

/*
 * Makes the client IP and the request path available to load-balancer code through two
 * thread-local holders in LoadBalancerRequestUtil while the rest of the chain is subscribed. It is
 * a component registered only when its ConditionalOnLoadBalancerLocal condition holds, and
 * Integer.MIN_VALUE is the same value as Ordered.HIGHEST_PRECEDENCE.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.cloud.local.loadbalancer.ConditionalOnLoadBalancerLocal;
import com.lc.ibps.cloud.local.loadbalancer.LoadBalancerRequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
@ConditionalOnLoadBalancerLocal
public class LoadBalancerClientIpFilter implements GlobalFilter, Ordered {

	private static final Logger logger = LoggerFactory.getLogger(LoadBalancerClientIpFilter.class);
	
	@Override
	public int getOrder() {
		return Integer.MIN_VALUE;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

		ServerHttpRequest request = exchange.getRequest();
		String clientIp = LoadBalancerRequestUtil.getIpAddrByServerHttpRequest(request);
		String url = request.getURI().getPath();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Start clientIp -> '{}' for '{}'",clientIp,url);
		}
		
		// 在订阅的线程上持有并清除，负载均衡在此期间选择服务
		return Mono.<Void>from(subscriber -> {
			LoadBalancerRequestUtil.LOCAL_CLIENT_IP.set(clientIp);
			LoadBalancerRequestUtil.LOCAL_URL.set(url);
			try {
				chain.filter(exchange).subscribe(subscriber);
			} finally {
				LoadBalancerRequestUtil.LOCAL_CLIENT_IP.remove();
				LoadBalancerRequestUtil.LOCAL_URL.remove();
			}
		}).doFinally((signalType)->{
			if (logger.isDebugEnabled()) {
				logger.debug("Finish clientIp -> '{}' for '{}'",clientIp,url);
			}
		});
	}
	
	
}

/*
 * Rejects requests from blocked client IPs with 401 and a JSON APIResult body, and forwards the
 * rest unchanged. The client IP comes from RequestUtil, and IpConfig decides both the allow list
 * and the block list. Its order, HIGHEST_PRECEDENCE + 1, places it between GatewayFilter and
 * AccessTokenFilter, so a blocked IP is refused before any token check.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.config.IpConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;

import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 校验ip：不在白名单且在黑名单中的ip被拦截，返回401
 */
public class IpFilter implements GlobalFilter, Ordered {
	
	private static final Logger logger = LoggerFactory.getLogger(IpFilter.class);
	
	private IpConfig ipConfig;
	
	@Autowired
	public void setIpConfig(IpConfig ipConfig) {
		this.ipConfig = ipConfig;
	}
	
	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		
		ServerHttpRequest request = exchange.getRequest();
		
		if(logger.isDebugEnabled()) {
			logger.debug("running black filter.");
		}
		String ip = RequestUtil.getIpAddrByServerHttpRequest(request);
		if (isStop(ip)) {
			// The written body ends the exchange here; chain.filter is not called, so the request
			// never reaches the route. A warning with the IP is logged each time.
			exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
			APIResult<Object> result = new APIResult<Object>();
			result.setState(StateEnum.ILLEGAL_IP.getCode());
			result.setCause("IpAddr is forbidden!");
			logger.warn("IpAddr {} is forbidden!", ip);
			DataBuffer dataBuffer = dataBuffer(result.toString());
			Flux<DataBuffer> bodyFlux = Flux.just(dataBuffer);
			return exchange.getResponse().writeWith(bodyFlux);
		} 
		return chain.filter(exchange);
	}

	private boolean isStop(String ip) {
		// An allowed IP always passes, even when it is also blocked, and an IP in neither list
		// passes too. Only an IP that is blocked and not allowed stops the request.
		return !ipConfig.isAllow(ip) && ipConfig.isBlock(ip);
	}

	private DataBuffer dataBuffer(String value){
		// Sized by UTF-8 bytes so multi-byte characters in the message fit the buffer.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		NettyDataBufferFactory nettyDataBufferFactory = new NettyDataBufferFactory(ByteBufAllocator.DEFAULT);
		DataBuffer buffer = nettyDataBufferFactory.allocateBuffer(bytes.length);
		buffer.write(bytes);
		return buffer;
	}

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE + 1;
	}

}

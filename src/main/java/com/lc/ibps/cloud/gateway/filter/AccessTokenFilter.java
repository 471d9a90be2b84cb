/*
 * Blocks requests that carry no access token, answering 401 with a JSON APIResult body, and
 * forwards all other requests down the filter chain. Checks run in a fixed order: the
 * configuration bypass in canNext, then anonymous access in isAnonymous, then token presence
 * through createToken. The first check that passes forwards the request with status 200 set. Only
 * the token's presence is checked here; its value is not examined.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.cloud.entity.APIResult;

import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 校验access_token是否存在，不存在不允许转发请求，返回401
 */
public class AccessTokenFilter implements GlobalFilter, Ordered {

	private static final Logger logger = LoggerFactory.getLogger(AccessTokenFilter.class);
	
	private AuthorizationConfig authorizationConfig;
	private SecrectConfig secrectConfig;
	private Environment env;

	@Autowired
	public void setAuthorizationConfig(AuthorizationConfig authorizationConfig) {
		this.authorizationConfig = authorizationConfig;
	}
	
	@Autowired
	public void setSecrectConfig(SecrectConfig secrectConfig) {
		this.secrectConfig = secrectConfig;
	}
	
	@Autowired
	public void setEnv(Environment env) {
		this.env = env;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

		ServerHttpRequest request = exchange.getRequest();
		if(logger.isDebugEnabled()) {
			logger.debug("Running AccessTokenFilter.");
		}

		String uri = request.getURI().getPath();
		if(logger.isDebugEnabled()) {
			logger.debug("AccessTokenFilter uri is {}.", uri);
		}
		
		// The header map is built on every request but feeds only the debug log below; each value
		// is that header's list of values rendered as JSON.
		Map<String, String> headerMap = new HashMap<>();
		createHeadMap(request, headerMap);
		
		if(logger.isDebugEnabled()) {
			logger.debug("AccessTokenFilter headers is {}.", JacksonUtil.toJsonString(headerMap));
			logger.debug("AccessTokenFilter paramters is {}.", JacksonUtil.toJsonString(request.getQueryParams()));
		}
		// 未启用鉴权、access_token过滤未打开或uri在ignoreUrl中，任一条件满足则放行
		if (canNext(uri)) {
			// Passing on configuration skips both the anonymous check and the token check.
			exchange.getResponse().setStatusCode(HttpStatus.OK);
			return chain.filter(exchange);
		}
		
		// 1. 是否允许匿名
		String anonymousHeader  = request.getHeaders().getFirst("X-Authorization-anonymous");
		if(isAnonymous(anonymousHeader)) {
			exchange.getResponse().setStatusCode(HttpStatus.OK);
			return chain.filter(exchange);
		}
		
		// 2. 校验Token是否存在
		String accessToken = createToken(request);
    	if(null != accessToken) {
		    exchange.getResponse().setStatusCode(HttpStatus.OK); 
			return chain.filter(exchange);	
    	}
		// No token was found in any of the three places, so the response is 401 and the written
		// body replaces forwarding; the request never reaches the route.
		exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
		APIResult<Object> result = new APIResult<>();
		result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
		result.setCause("access token is not correct!");
		// The body is the text of APIResult.toString, carrying the ILLEGAL_TOKEN state code and a
		// fixed cause.
		DataBuffer dataBuffer = dataBuffer(result.toString());
		Flux<DataBuffer> bodyFlux = Flux.just(dataBuffer);
		return exchange.getResponse().writeWith(bodyFlux);
	}
	
	/**
	 * 从请求头或请求参数中获取token
	 */
    private String createToken(ServerHttpRequest request) {
    	String accessTokenHeader = request.getHeaders().getFirst("X-Authorization-access_token");
		String accessTokenHeaderNormal = request.getHeaders().getFirst("X-Authorization-access-token");
		// A blank underscore header falls back to the hyphen form of the header.
		accessTokenHeader = StringUtil.isBlank(accessTokenHeader) ? accessTokenHeaderNormal : accessTokenHeader;
		String accessTokenParameter = request.getQueryParams().getFirst("access_token");
		// A header wins over the query parameter, blank values count as absent, and null means no
		// token. Example: with both headers blank and ?access_token=abc the result is "abc"; with
		// header "x" and the same query the result is "x".
		return StringUtil.isBlank(accessTokenHeader) ? (StringUtil.isBlank(accessTokenParameter)?null:accessTokenParameter): accessTokenHeader;
    }

	/**
	 * 是否匿名验证
	 */
	private boolean isAnonymous(String anonymousHeader) {
		// The secret comparison runs only for a non-blank header. The property
		// com.lc.gateway.anonymous.enabled, false when unset, lets every request through as
		// anonymous.
		return (StringUtil.isNotBlank(anonymousHeader) && secrectConfig.getAnonymousSecretValue().equals(anonymousHeader))
		|| env.getProperty("com.lc.gateway.anonymous.enabled", Boolean.class, false);
	}

    /**
     * 请求是否下一步处理
     */
	private boolean canNext(String uri) {
		// Any one of these lets the request pass: authorization disabled, the access-token check
		// disabled, or the path listed as ignored by AuthorizationConfig.
		return !authorizationConfig.isEnable() || !authorizationConfig.isAccessTokenFilterEnable() || authorizationConfig.isIgnoreUrl(uri);
	}

	private void createHeadMap(ServerHttpRequest request, Map<String, String> headerMap) {
		HttpHeaders headers = request.getHeaders();
		Set<String> keys = headers.keySet();
		
		Iterator<String> it = keys.iterator();
		while(it.hasNext()){
			String headerName = it.next();
			headerMap.put(headerName, JacksonUtil.toJsonString(headers.get(headerName)));
		}
	}
	
	/**
	 * 创建信息体
	 */
	private DataBuffer dataBuffer(String value){
		// The buffer is sized to the UTF-8 byte count, not the character count, so non-ASCII text
		// in the body is not cut off.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		NettyDataBufferFactory nettyDataBufferFactory = new NettyDataBufferFactory(ByteBufAllocator.DEFAULT);
		DataBuffer buffer = nettyDataBufferFactory.allocateBuffer(bytes.length);
		buffer.write(bytes);
		return buffer;
	}

	@Override
	public int getOrder() {
		// Comes after GatewayFilter and IpFilter, so a blocked IP is rejected before any token is
		// looked at.
		return Ordered.HIGHEST_PRECEDENCE + 2;
	}

}

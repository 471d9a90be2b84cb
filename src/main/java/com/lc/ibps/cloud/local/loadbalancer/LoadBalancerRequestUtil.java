/*
 * Per-thread holders for the current client IP and request path, plus a pass-through to the client
 * IP lookup in RequestUtil.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import com.lc.ibps.cloud.utils.RequestUtil;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 本地负载均衡的请求信息
 */
public class LoadBalancerRequestUtil {

	/**当前请求的客户端ip*/
	public static final ThreadLocal<String> LOCAL_CLIENT_IP = new ThreadLocal<>();
	/**当前请求的路径*/
	public static final ThreadLocal<String> LOCAL_URL = new ThreadLocal<>();

	public static String getIpAddrByServerHttpRequest(ServerHttpRequest request) {
		return RequestUtil.getIpAddrByServerHttpRequest(request);
	}
}

/*
 * Finds the client IP of a reactive request from proxy headers or, when none is usable, from the
 * socket address.
 */
package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.net.InetSocketAddress;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 请求工具
 */
public class RequestUtil {

	/**按顺序查找客户端ip的代理请求头*/
	private static final String[] IP_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

	/**
	 * 获取客户端ip：代理请求头中的第一个ip，否则为远程地址
	 */
	public static String getIpAddrByServerHttpRequest(ServerHttpRequest request) {
		for (String header : IP_HEADERS) {
			String value = request.getHeaders().getFirst(header);
			// Headers are tried in array order; a blank value or the text unknown, in any case,
			// moves on to the next header. Only the first comma-separated entry is kept, so "a, b"
			// yields a.
			if (StringUtil.isNotBlank(value) && !"unknown".equalsIgnoreCase(value.trim())) {
				return value.split(",")[0].trim();
			}
		}
		InetSocketAddress remote = request.getRemoteAddress();
		// No remote address gives null.
		return remote == null ? null : remote.getAddress().getHostAddress();
	}
}

/*
 * Per-request data holding the client IP.
 */
package com.lc.ibps.cloud.request;

/**
 * 当前请求信息
 */
public class RequestLocalModel {

	/**客户端ip*/
	private String ip;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}

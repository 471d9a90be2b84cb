/*
 * Holds the proxy-mode flag read from configuration, false when the property is unset.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 应用配置
 */
@Component
public class ApplicationConfig {

	/**是否代理模式，代理模式下单独存储请求ip*/
	@Value("${com.lc.gateway.proxy.enabled:false}")
	private boolean proxy;

	public boolean isProxy() {
		return proxy;
	}
}

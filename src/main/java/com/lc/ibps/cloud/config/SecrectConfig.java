/*
 * Holds the anonymous-access secret read from configuration and exposes it read-only to the code
 * that compares it with request headers.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 密钥配置
 */
@Component
public class SecrectConfig {

	/**匿名访问密钥，与请求头X-Authorization-anonymous比对*/
	@Value("${com.lc.gateway.anonymous.secret:}")
	private String anonymousSecretValue;

	public String getAnonymousSecretValue() {
		return anonymousSecretValue;
	}
}

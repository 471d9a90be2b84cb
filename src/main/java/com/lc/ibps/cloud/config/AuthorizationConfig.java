/*
 * Authorization settings bound from configuration: whether authorization and the access-token
 * filter are on, both true by default, and which request paths skip the check.
 */
package com.lc.ibps.cloud.config;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

/**
 * 鉴权配置
 */
@Component
public class AuthorizationConfig {

	private static final AntPathMatcher MATCHER = new AntPathMatcher();

	/**是否启用鉴权*/
	@Value("${com.lc.gateway.authorization.enabled:true}")
	private boolean enable;
	/**是否启用access_token过滤*/
	@Value("${com.lc.gateway.authorization.access-token-filter.enabled:true}")
	private boolean accessTokenFilterEnable;
	/**忽略鉴权的url(ant风格)*/
	@Value("${com.lc.gateway.authorization.ignore-urls:}")
	private List<String> ignoreUrls;

	public boolean isEnable() {
		return enable;
	}

	public boolean isAccessTokenFilterEnable() {
		return accessTokenFilterEnable;
	}

	/**
	 * uri是否在忽略列表中
	 */
	public boolean isIgnoreUrl(String uri) {
		return ignoreUrls.stream().anyMatch(pattern -> MATCHER.match(pattern.trim(), uri));
	}
}

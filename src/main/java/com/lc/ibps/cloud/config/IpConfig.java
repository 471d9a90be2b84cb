/*
 * IP allow and block lists bound from configuration, each entry a simple pattern in which *
 * matches any run of characters.
 */
package com.lc.ibps.cloud.config;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.PatternMatchUtils;

/**
 * ip黑白名单配置，支持*通配
 */
@Component
public class IpConfig {

	/**白名单*/
	@Value("${com.lc.gateway.ip.allows:}")
	private List<String> allows;
	/**黑名单*/
	@Value("${com.lc.gateway.ip.blocks:}")
	private List<String> blocks;

	public boolean isAllow(String ip) {
		return matches(allows, ip);
	}

	public boolean isBlock(String ip) {
		return matches(blocks, ip);
	}

	private boolean matches(List<String> patterns, String ip) {
		// A null ip matches nothing, and so does an empty list; entries are trimmed, and an entry
		// without * must equal the whole ip, so it does not match a longer ip that merely starts
		// with it.
		return ip != null && patterns.stream().anyMatch(pattern -> PatternMatchUtils.simpleMatch(pattern.trim(), ip));
	}
}

/*
 * Exposes the Spring Environment through a static method, so code that is not a bean can ask
 * whether SSL is enabled.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 环境变量工具
 */
@Component
public class EnvUtil implements EnvironmentAware {

	private static Environment env;

	@Override
	public void setEnvironment(Environment environment) {
		EnvUtil.env = environment;
	}

	/**
	 * 是否启用ssl(server.ssl.enabled)
	 */
	public static boolean isSsl() {
		// Returns false until Spring has called setEnvironment, and also when the property is
		// absent.
		return env != null && env.getProperty("server.ssl.enabled", Boolean.class, false);
	}
}

/*
 * Registers the gateway's global filters and the heartbeat listener as Spring beans; GatewayFilter
 * and HeartbeatEventListener receive the Environment through their constructors. The order in
 * which the filters run comes from each filter's getOrder value, not from the order of these
 * methods, and the other collaborators of each filter are injected through setters after
 * construction.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.cloud.gateway.filter.AccessTokenFilter;
import com.lc.ibps.cloud.gateway.filter.GatewayFilter;
import com.lc.ibps.cloud.gateway.filter.GatewayPostFilter;
import com.lc.ibps.cloud.gateway.filter.IpFilter;
import com.lc.ibps.cloud.gateway.filter.SchemeFilter;
import com.lc.ibps.cloud.gateway.listener.HeartbeatEventListener;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class FilterInitialConfigure {

	@Bean
	public GatewayFilter gatewayFilter(Environment env) {
		return new GatewayFilter(env);
	}
	
	@Bean
	public GatewayPostFilter gatewayPostFilter() {
		return new GatewayPostFilter();
	}

	@Bean
	public IpFilter ipFilter() {
		return new IpFilter();
	}

	@Bean
	public AccessTokenFilter accessTokenFilter() {
		return new AccessTokenFilter();
	}

	@Bean
	public SchemeFilter schemeFilter() {
		return new SchemeFilter();
	}

	@Bean
	public HeartbeatEventListener heartbeatEventListener(Environment env) {
		return new HeartbeatEventListener(env);
	}
}

/*
 * Rebuilds gateway routes on each discovery HeartbeatEvent by handing its collaborators to two
 * helpers. Flags read from configuration decide which helpers run (socket routes, ordinary dynamic
 * routes, both or neither) and what exception flag each helper gets. The constructor fixes the
 * provider ids and the exclusion list from the Environment. The gateway properties, discovery
 * client, route writer and event publisher arrive later through setter injection and the publisher
 * callback. All of them must be set before the first heartbeat, because every handler call passes
 * them on unchanged.
 */
package com.lc.ibps.cloud.gateway.listener;

import com.lc.ibps.cloud.gateway.utils.DynamicRouteUtil;
import com.lc.ibps.cloud.gateway.utils.SocketRouteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;

/**
 * HeartbeatEvent 事件监听器
 * <p>实现动态Socket路由添加</p>
 * <p>实现动态路由添加</p>
 */
public class HeartbeatEventListener implements ApplicationListener<HeartbeatEvent>, ApplicationEventPublisherAware {
	/**Route属性*/
	private GatewayProperties properties;
	/**服务发现,用于获取实例信息*/
	private DiscoveryClient discoveryClient;
	/**路由写入器*/
	private RouteDefinitionWriter routeDefinitionWriter;
	/**允许Socket路由*/
	@Value("${com.lc.gateway.dynamic-socket-route.enabled:false}")
	private boolean dynamicSocketRouteEnabled;
	/**允许Socket路由异常*/
	@Value("${com.lc.gateway.dynamic-socket-route.exception.enabled:false}")
	private boolean dynamicSocketRouteExceptionEnabled;
	/**允许动态路由*/
	@Value("${com.lc.gateway.dynamic-route.enabled:false}")
	private boolean dynamicRouteEnabled;
	/**
	 * Passed to the dynamic-route helper as its exception flag. Like the other three flags, it
	 * defaults to false when the property is absent.
	 */
	@Value("${com.lc.gateway.dynamic-route.exception.enabled:false}")
	private boolean dynamicRouteExceptionEnabled;
	/**事件推送*/
	private ApplicationEventPublisher publisher;
	/**环境变量属性*/
	private Environment env;
	/**服务提供者id*/
	private final String providerId;
	/**Socket服务提供方*/
	private final String PROVIDER_ID_SOCKET;
	/**需要移除的discovery客户端*/
	private final List<String> excludes;

	public HeartbeatEventListener(Environment env) {
		this.excludes = new ArrayList<>();
		this.env = env;
		// This is null when spring.application.name is not set. It is handed to the dynamic-route
		// helper as this service's own id.
		providerId = this.env.getProperty("spring.application.name");
		// When the property is absent, the socket provider id falls back to
		// ibps-platform-provider.
		PROVIDER_ID_SOCKET = this.env.getProperty("com.lc.ibps.socket.provider.id", "ibps-platform-provider");
		// The comma split does not trim, so the default gives the two entries consul and eureka. A
		// value written as "consul, eureka" would give " eureka" with a leading space.
		this.excludes.addAll(Arrays.asList(this.env.getProperty("discovery.client.excludes","consul,eureka").split(",")));
	}
	
	@Autowired
	public void setProperties(GatewayProperties properties){
		this.properties = properties;
	}

	@Autowired
	public void setDiscoveryClient(DiscoveryClient discoveryClient){
		this.discoveryClient = discoveryClient;
	}

	@Autowired
	public void setRouteDefinitionWriter(RouteDefinitionWriter routeDefinitionWriter){
		this.routeDefinitionWriter = routeDefinitionWriter;
	}

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void onApplicationEvent(HeartbeatEvent e) {
		// The socket step runs before the dynamic-route step and neither depends on the other.
		// With both flags on, every heartbeat calls both helpers in that order, each time with
		// this listener instance.
		if(dynamicSocketRouteEnabled) //允许动态Socket
		 	SocketRouteUtil.addSocketRouter(discoveryClient,PROVIDER_ID_SOCKET,routeDefinitionWriter,publisher,this,properties,dynamicSocketRouteExceptionEnabled);
		if(dynamicRouteEnabled){ //允许动态路由
			DynamicRouteUtil.addDynamicRouter(discoveryClient,excludes,providerId,routeDefinitionWriter,publisher,this,properties,dynamicRouteExceptionEnabled);
		}
	}

}

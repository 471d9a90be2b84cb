/*
 * Answers requests on /j2cache-resources with Swagger-style entries that link to the j2cache.html
 * page of each backend behind the gateway. Compared with the other resource lists, it also drops
 * routes whose host equals the configured OAuth service name. It also drops routes to this gateway
 * itself, hostless routes and ws/wss routes. The remaining routes' "route" metadata prefixes are
 * collected per host. Each distinct prefix joined with the page path becomes one entry named by
 * its host.
 */
package com.lc.ibps.cloud.gateway.provider;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;
import springfox.documentation.swagger.web.SwaggerResource;

/**
 * <p>J2CacheResourcesProvider.java</p>
 * <p>j2cache 监控项</p>
 */
@RestController
@ApiIgnore
@RequestMapping("/j2cache-resources")
public class J2CacheResourcesProvider {
    /**
     * Page path appended to each backend's route prefix. For example, prefix /svc gives
     * /svc/j2cache.html.
     */
    private static final String URL = "/j2cache.html";
    /**服务id*/
    @Value("${spring.application.name}")
    private String self;
    /**oauth认证服务id*/
    @Value("${com.lc.oauth.name}")
    private String oauth;
    /**路由操作*/
    private RouteLocator routeLocator;

    @Autowired
    public void setRouteLocator(RouteLocator routeLocator){
        this.routeLocator = routeLocator;
    }


    @RequestMapping
    public ResponseEntity<List<SwaggerResource>> j2cacheResources(){
        return new ResponseEntity<List<SwaggerResource>>(get(),HttpStatus.OK);
    }


    /**
     * A fresh list is built per request. The loop reads routeHosts immediately after subscribe, so
     * only routes emitted synchronously are counted.
     */
    private List<SwaggerResource> get() {
        List<SwaggerResource> resources=new ArrayList<>();
        //record the url to avoid duplication
        Map<String,String> routeHosts= Maps.newLinkedHashMap();
        // 排除ws/wss协议、self、oauth 获取数据
        routeLocator.getRoutes()
                .filter(route -> route.getUri().getHost() != null) //过滤host为空的
                .filter(route -> !self.equals(route.getUri().getHost()))//过滤self
                .filter(route -> !oauth.equals(route.getUri().getHost()))//过滤oauth
                .filter(route -> !"ws".equals(route.getUri().getScheme()))//过滤ws
                .filter(route -> !"wss".equals(route.getUri().getScheme()))//过滤wss
                .subscribe(route -> {
                    Object routeObject=route.getMetadata().get("route");
                    // A missing "route" metadata value skips the route. A later route with the
                    // same host replaces that host's prefix.
                    if (Objects.nonNull(routeObject))
                        routeHosts.put(route.getUri().getHost(),routeObject.toString());
                });
        Set<String> dealed=new HashSet<>();
        //filter duplication
        routeHosts.keySet().forEach(instance ->{
            String uri = routeHosts.get(instance);
            String url = uri + J2CacheResourcesProvider.URL;
            // Hosts with the same prefix produce one entry, named after whichever host came first
            // in insertion order.
            if (!dealed.contains(url)){
                dealed.add(url);
                SwaggerResource swaggerResource=new SwaggerResource();
                swaggerResource.setUrl(url);
                swaggerResource.setName(instance);
                resources.add(swaggerResource);
            }
        });
        return resources;
    }
}

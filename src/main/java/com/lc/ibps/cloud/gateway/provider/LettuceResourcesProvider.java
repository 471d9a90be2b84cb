/*
 * Answers requests on /lettuce-monitor-resources with Swagger-style links to lettuce-ui.html
 * pages. The first entry always targets the gateway's own page, named with its application name,
 * and the rest come from the routes. Routes are kept if they have a host and their scheme is
 * neither ws nor wss; routes to this gateway's own host are not excluded. Each host's "route"
 * metadata prefix, deduplicated by resulting URL, becomes one entry named after the host.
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
 * <p>LettuceResourcesProvider.java</p>
 * <p>对外暴露lettuce-spring-boot监控暴露</p>
 */
@RestController
@ApiIgnore
@RequestMapping("/lettuce-monitor-resources")
public class LettuceResourcesProvider {
    /**lettuce暴露url*/
    private static final String LETTUCE_URL = "/lettuce-ui.html";
    /**服务id*/
    @Value("${spring.application.name}")
    private String self;
    /**路由操作*/
    private RouteLocator routeLocator;

    @Autowired
    public void setRouteLocator(RouteLocator routeLocator){
        this.routeLocator = routeLocator;
    }


    @RequestMapping
    public ResponseEntity<List<SwaggerResource>> lettuceResources(){
        return new ResponseEntity<List<SwaggerResource>>(get(),HttpStatus.OK);
    }


    /**
     * A new list is built per call. The loop reads routeHosts right after subscribe returns, so
     * only routes delivered during subscribe are included.
     */
    private List<SwaggerResource> get() {
        List<SwaggerResource> resources=new ArrayList<>();
        //record the url to avoid duplication
        Map<String,String> routeHosts= Maps.newLinkedHashMap();
        // 排除ws/wss协议 获取数据
        routeLocator.getRoutes()
                .filter(route -> route.getUri().getHost() != null) //过滤host为空的
                .filter(route -> !"ws".equals(route.getUri().getScheme()))//过滤ws
                .filter(route -> !"wss".equals(route.getUri().getScheme()))//过滤wss
                .subscribe(route -> {
                    Object routeObject=route.getMetadata().get("route");
                    // A route with no "route" metadata adds nothing. For a host seen twice, the
                    // later prefix replaces the earlier one.
                    if (Objects.nonNull(routeObject))
                        routeHosts.put(route.getUri().getHost(),routeObject.toString());
                });
        //网关lettuce监控
        SwaggerResource gatewayResource = new SwaggerResource();
        // The relative path is served by the gateway itself. Since this entry is added first, it
        // always heads the list and is kept outside the dealed check.
        gatewayResource.setUrl(LETTUCE_URL);//中转到本地html
        gatewayResource.setName(self);
        resources.add(gatewayResource);
        Set<String> dealed=new HashSet<>();
        //filter duplication
        routeHosts.keySet().forEach(instance ->{
            String uri = routeHosts.get(instance);
            String url = uri + LETTUCE_URL;
            // Two hosts with prefix /r produce only one entry, /r/lettuce-ui.html, under the first
            // host.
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

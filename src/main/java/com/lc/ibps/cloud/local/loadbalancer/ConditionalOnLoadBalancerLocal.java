package com.lc.ibps.cloud.local.loadbalancer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * 启用本地负载均衡(com.lc.gateway.local-loadbalancer.enabled=true)时生效
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@ConditionalOnProperty(name = "com.lc.gateway.local-loadbalancer.enabled", havingValue = "true")
public @interface ConditionalOnLoadBalancerLocal {
}

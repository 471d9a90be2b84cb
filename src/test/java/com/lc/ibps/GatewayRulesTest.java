/*
 * Unit tests for the rules the gateway features depend on, run without a web server: client IP
 * lookup, IP list matching, ignored URLs, filters on mock exchanges, and dynamic route building
 * against an in-memory repository.
 */
package com.lc.ibps;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.config.IpConfig;
import com.lc.ibps.cloud.gateway.filter.AccessTokenFilter;
import com.lc.ibps.cloud.gateway.filter.GatewayPostFilter;
import com.lc.ibps.cloud.gateway.filter.LoadBalancerClientIpFilter;
import com.lc.ibps.cloud.gateway.filter.SchemeFilter;
import com.lc.ibps.cloud.gateway.utils.DynamicRouteUtil;
import com.lc.ibps.cloud.gateway.utils.SocketRouteUtil;
import com.lc.ibps.cloud.local.loadbalancer.LoadBalancerRequestUtil;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClient;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.route.InMemoryRouteDefinitionRepository;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionRepository;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.core.env.Environment;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.util.ReflectionTestUtils;

import reactor.core.publisher.Mono;

/**
 * 各功能所依赖的规则
 */
class GatewayRulesTest {

	@Test
	void clientIpFromFirstUsableProxyHeaderElseRemoteAddress() {
		// X-Forwarded-For wins over X-Real-IP and yields only its first entry.
		assertThat(RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/")
				.header("X-Forwarded-For", "1.1.1.1, 2.2.2.2").header("X-Real-IP", "3.3.3.3").build())).isEqualTo("1.1.1.1");
		// unknown in X-Forwarded-For is skipped and X-Real-IP is absent, so Proxy-Client-IP
		// supplies the ip.
		assertThat(RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/")
				.header("X-Forwarded-For", "unknown").header("Proxy-Client-IP", "4.4.4.4").build())).isEqualTo("4.4.4.4");
		// With no proxy headers the remote socket address is used.
		assertThat(RequestUtil.getIpAddrByServerHttpRequest(MockServerHttpRequest.get("/")
				.remoteAddress(new InetSocketAddress("5.5.5.5", 80)).build())).isEqualTo("5.5.5.5");
	}

	@Test
	void ipListsMatchExactAndWildcard() {
		IpConfig ipConfig = new IpConfig();
		// Fields are set by reflection because @Value binding needs a Spring context.
		ReflectionTestUtils.setField(ipConfig, "allows", List.of());
		// The leading space checks that entries are trimmed before matching.
		ReflectionTestUtils.setField(ipConfig, "blocks", List.of("10.9.*", " 10.8.8.8"));
		assertThat(ipConfig.isBlock("10.9.1.1")).isTrue();
		assertThat(ipConfig.isBlock("10.8.8.8")).isTrue();
		// An exact entry does not match a longer ip that shares its prefix.
		assertThat(ipConfig.isBlock("10.8.8.80")).isFalse();
		// An empty allow list matches nothing.
		assertThat(ipConfig.isAllow("10.9.1.1")).isFalse();
	}

	@Test
	void tokenCheckSkippedForIgnoredUrlsOrWhenAuthorizationOff() {
		AuthorizationConfig config = new AuthorizationConfig();
		ReflectionTestUtils.setField(config, "ignoreUrls", List.of("/open/**"));
		assertThat(config.isIgnoreUrl("/open/a/b")).isTrue();
		assertThat(config.isIgnoreUrl("/close/open/a")).isFalse();

		// The filter gets a config whose enable field was never set, so it stays false and a
		// request without a token still reaches the chain.
		AccessTokenFilter filter = new AccessTokenFilter();
		filter.setAuthorizationConfig(config);
		List<String> passed = new ArrayList<>();
		filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/a")), exchange -> {
			passed.add(exchange.getRequest().getPath().value());
			return Mono.empty();
		}).block();
		assertThat(passed).containsExactly("/a");
	}

	@Test
	void postFilterClearsHeldIpInProxyMode() {
		ApplicationConfig applicationConfig = new ApplicationConfig();
		ReflectionTestUtils.setField(applicationConfig, "proxy", true);
		GatewayPostFilter filter = new GatewayPostFilter();
		filter.setApplicationConfig(applicationConfig);
		// In proxy mode the post filter must remove the entry set on this thread once its chain
		// completes.
		RequestLocal.setCurrent(new RequestLocalModel());
		filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/")), exchange -> Mono.empty()).block();
		assertThat(RequestLocal.getCurrent()).isNull();
	}

	@Test
	void schemeFilterRoutesHttpUrisBySslAndCountsConcurrentCalls() throws InterruptedException {
		// The static env is saved and restored in finally, because EnvUtil state is shared by
		// every test in the JVM.
		Object env = ReflectionTestUtils.getField(EnvUtil.class, "env");
		new EnvUtil().setEnvironment(new MockEnvironment().withProperty("server.ssl.enabled", "true"));
		try {
			SchemeFilter filter = new SchemeFilter();
			ReflectionTestUtils.setField(filter, "enabled", true);
			List<Object> forwarded = new ArrayList<>();
			// With SSL on, an http target becomes https with the same host, port and path, and the
			// query's + comes back as %20; an lb target is left unchanged.
			for (String uri : List.of("http://127.0.0.1:1/a?q=a+b", "lb://svc/a")) {
				filter.filter(routed(uri), exchange -> {
					forwarded.add(exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR));
					return Mono.empty();
				}).block();
			}
			assertThat(forwarded).containsExactly(URI.create("https://127.0.0.1:1/a?q=a%20b"), URI.create("lb://svc/a"));
			// Clears the records under route id rules so the counts below start from zero.
			SchemeFilter.cacheUriRecord.row("rules").clear();

			// Four threads meet at the barrier before each of 2000 distinct URIs, so each URI is
			// filtered by four threads at about the same moment. Each record must end at exactly
			// 4, which holds only if no increment is lost and no entry is created twice.
			List<MockServerWebExchange> calls = IntStream.range(0, 2000).mapToObj(i -> routed("http://127.0.0.1:1/" + i))
					.collect(Collectors.toList());
			CyclicBarrier together = new CyclicBarrier(4);
			Callable<Object> caller = () -> {
				for (MockServerWebExchange exchange : calls) {
					together.await();
					filter.filter(exchange, e -> Mono.empty()).block();
				}
				return null;
			};
			ExecutorService pool = Executors.newFixedThreadPool(4);
			// invokeAll waits up to 60 seconds and cancels tasks that have not finished.
			pool.invokeAll(Collections.nCopies(4, caller), 60, TimeUnit.SECONDS);
			pool.shutdownNow();
			assertThat(SchemeFilter.cacheUriRecord.row("rules").values()).hasSize(2000).extracting(AtomicLong::get).containsOnly(4L);
		} finally {
			new EnvUtil().setEnvironment((Environment) env);
		}
	}

	@Test
	void localLoadBalancerHoldClearedOnItsThreadWhenRoutingEndsOnAnother() {
		List<String> held = new ArrayList<>();
		// The chain reads the holders on the calling thread, then a 10 ms delay completes it on a
		// timer thread; afterwards the calling thread's holders must both be null.
		new LoadBalancerClientIpFilter().filter(MockServerWebExchange.from(MockServerHttpRequest.get("/a")
				.header("X-Forwarded-For", "1.1.1.1")), exchange -> {
					held.add(LoadBalancerRequestUtil.LOCAL_CLIENT_IP.get() + " " + LoadBalancerRequestUtil.LOCAL_URL.get());
					return Mono.delay(Duration.ofMillis(10)).then();
				}).block();
		assertThat(held).containsExactly("1.1.1.1 /a");
		assertThat(LoadBalancerRequestUtil.LOCAL_CLIENT_IP.get()).isNull();
		assertThat(LoadBalancerRequestUtil.LOCAL_URL.get()).isNull();
	}

	@Test
	void localLoadBalancerFilterOnlyWhenEnabled() {
		// The filter class is registered as a user configuration and becomes a bean only when the
		// local-loadbalancer property is true.
		ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(LoadBalancerClientIpFilter.class);
		runner.withPropertyValues("com.lc.gateway.local-loadbalancer.enabled=true")
				.run(context -> assertThat(context).hasSingleBean(LoadBalancerClientIpFilter.class));
		runner.run(context -> assertThat(context).doesNotHaveBean(LoadBalancerClientIpFilter.class));
	}

	@Test
	void dynamicRoutesSkipExcludedSelfAndConfiguredServices() {
		SimpleDiscoveryProperties discovery = new SimpleDiscoveryProperties();
		// Four services are discovered: eureka is excluded, ibps-gateway is the provider itself,
		// and configured already has an lb route. other has only a ws route, so it still gets a
		// plain route, and that ws route makes addSocketRouter add nothing, giving one saved route
		// and one refresh event.
		for (String id : List.of("eureka", "ibps-gateway", "configured", "other")) {
			discovery.getInstances().put(id, List.of(new DefaultServiceInstance(id + "-1", id, "localhost", 80, false)));
		}
		GatewayProperties properties = new GatewayProperties();
		properties.getRoutes().add(route("lb://configured"));
		properties.getRoutes().add(route("lb:ws://other"));
		InMemoryRouteDefinitionRepository repository = new InMemoryRouteDefinitionRepository();
		List<Object> events = new ArrayList<>();

		DynamicRouteUtil.addDynamicRouter(new SimpleDiscoveryClient(discovery), List.of("consul", "eureka"), "ibps-gateway",
				repository, events::add, this, properties, false);
		SocketRouteUtil.addSocketRouter(new SimpleDiscoveryClient(discovery), "other", repository, events::add, this, properties, false);

		List<RouteDefinition> saved = repository.getRouteDefinitions().collectList().block();
		assertThat(saved).extracting(RouteDefinition::getId).containsExactly("other");
		assertThat(saved.get(0).getUri()).isEqualTo(URI.create("lb://other"));
		assertThat(saved.get(0).getMetadata()).containsEntry("route", "/other");
		assertThat(events).hasSize(1).first().isInstanceOf(RefreshRoutesEvent.class);
	}

	@Test
	void routeFailureRethrownOnlyWhenExceptionEnabled() {
		SimpleDiscoveryProperties discovery = new SimpleDiscoveryProperties();
		discovery.getInstances().put("svc", List.of(new DefaultServiceInstance("svc-1", "svc", "localhost", 80, false)));
		// A repository whose save always fails.
		RouteDefinitionRepository failing = new InMemoryRouteDefinitionRepository() {
			@Override
			public Mono<Void> save(Mono<RouteDefinition> route) {
				return Mono.error(new IllegalStateException("save failed"));
			}
		};
		List<Object> events = new ArrayList<>();
		// With exceptionEnabled true, the error raised by block is rethrown out of
		// addSocketRouter.
		assertThrows(IllegalStateException.class, () -> SocketRouteUtil.addSocketRouter(new SimpleDiscoveryClient(discovery),
				"svc", failing, events::add, this, new GatewayProperties(), true));
		// With it false the failure is only logged; in both calls the save throws before the
		// refresh, so no event is recorded.
		DynamicRouteUtil.addDynamicRouter(new SimpleDiscoveryClient(discovery), List.of(), "self", failing, events::add, this,
				new GatewayProperties(), false);
		assertThat(events).isEmpty();
	}

	/**
	 * Mimics an exchange after route matching, with a target URL and a route whose id, rules, is
	 * the row key checked above.
	 */
	private static MockServerWebExchange routed(String uri) {
		MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/"));
		exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, URI.create(uri));
		exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR,
				Route.async().id("rules").uri(URI.create(uri)).predicate(e -> true).build());
		return exchange;
	}

	/**
	 * Only the URI is set, which is the only field isRouted reads.
	 */
	private static RouteDefinition route(String uri) {
		RouteDefinition definition = new RouteDefinition();
		definition.setUri(URI.create(uri));
		return definition;
	}
}

/*
 * End-to-end tests: a real gateway on a random port forwards to a Reactor Netty backend started in
 * the same JVM, and each test checks one feature through HTTP or a websocket. The properties turn
 * on IP lists, proxy mode, the local load balancer, URI recording and both dynamic route jobs. The
 * backend echoes method, URI, client IP header and route header, and the Probe filter records what
 * the thread-locals hold during routing.
 */
package com.lc.ibps;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.local.loadbalancer.LoadBalancerRequestUtil;
import com.lc.ibps.cloud.request.RequestLocal;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.socket.WebSocketMessage;
import org.springframework.web.reactive.socket.client.ReactorNettyWebSocketClient;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * 经运行中的网关转发到测试内后端的各项功能
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"eureka.client.enabled=false",
		"spring.cloud.loadbalancer.ribbon.enabled=false",
		"com.lc.gateway.uri.record.enabled=true",
		"com.lc.gateway.anonymous.secret=s3cret",
		"com.lc.gateway.authorization.ignore-urls=/backend/open/**",
		"com.lc.gateway.ip.blocks=10.9.*,10.8.8.8",
		"com.lc.gateway.ip.allows=10.8.8.8",
		"com.lc.gateway.proxy.enabled=true",
		"com.lc.gateway.local-loadbalancer.enabled=true",
		"com.lc.gateway.dynamic-route.enabled=true",
		"com.lc.gateway.dynamic-socket-route.enabled=true" })
@Import(GatewayJobsTest.Probe.class)
class GatewayJobsTest {

	/**后端：回显方法、uri、客户端ip头及路由头；/websocket/echo 回显文本*/
	static final DisposableServer BACKEND = HttpServer.create().host("127.0.0.1").port(0)
			.route(routes -> routes.ws("/websocket/echo", (in, out) -> out.sendString(in.receive().asString()))
					.route(request -> true, (request, response) -> response.sendString(Mono.just(request.method() + " "
							+ request.uri() + " " + request.requestHeaders().get("X-Real-IP") + " " + request.requestHeaders().get("X-Route")))))
			.bindNow();

	/**路由过程中持有的ip*/
	static final List<String> held = new ArrayList<>();

	// Runs before the context starts, when BACKEND is already bound, so the static route and the
	// discovery URIs can use its random port. Three discovery entries point at the backend: the
	// platform provider, which the heartbeat test expects to get routes, and eureka and
	// ibps-gateway, which it expects not to.
	@DynamicPropertySource
	static void backend(DynamicPropertyRegistry registry) {
		String address = "127.0.0.1:" + BACKEND.port();
		registry.add("spring.cloud.gateway.routes[0].id", () -> "backend");
		registry.add("spring.cloud.gateway.routes[0].uri", () -> "http://" + address);
		registry.add("spring.cloud.gateway.routes[0].predicates[0]", () -> "Path=/backend/**");
		registry.add("spring.cloud.gateway.routes[0].filters[0]", () -> "StripPrefix=1");
		registry.add("spring.cloud.discovery.client.simple.instances.ibps-platform-provider[0].uri", () -> "http://" + address);
		registry.add("spring.cloud.discovery.client.simple.instances.eureka[0].uri", () -> "http://" + address);
		registry.add("spring.cloud.discovery.client.simple.instances.ibps-gateway[0].uri", () -> "http://" + address);
	}

	/**在网关过滤器之间记录持有的ip*/
	static class Probe implements GlobalFilter, Ordered {
		@Override
		public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
			// Reads the holders at order 0 while the gateway chain is running;
			// RequestLocal.getCurrent must already be set here, or this line throws
			// NullPointerException and the request fails.
			held.add(RequestLocal.getCurrent().getIp() + " " + LoadBalancerRequestUtil.LOCAL_CLIENT_IP.get() + " "
					+ LoadBalancerRequestUtil.LOCAL_URL.get());
			return chain.filter(exchange);
		}

		@Override
		public int getOrder() {
			return 0;
		}
	}

	@LocalServerPort
	int port;
	@Autowired
	ApplicationEventPublisher publisher;

	// Builds a new client against the gateway port for each call and applies the header customizer
	// before exchange.
	WebTestClient.ResponseSpec get(String uri, Consumer<HttpHeaders> headers) {
		return WebTestClient.bindToServer().baseUrl("http://localhost:" + port).build().get().uri(uri).headers(headers).exchange();
	}

	// The client IP comes from X-Forwarded-For. An ip matched by the block list is rejected with
	// 401 and state 401002 unless the allow list also holds it, and an ip on neither list passes.
	@Test
	void ipListsStopBlockedIpsNotAllowed() {
		get("/backend/a?access_token=t", h -> h.add("X-Forwarded-For", "10.9.1.1")).expectStatus().isUnauthorized()
				.expectBody().json("{\"state\":401002,\"cause\":\"IpAddr is forbidden!\"}");
		get("/backend/a?access_token=t", h -> h.add("X-Forwarded-For", "10.8.8.8")).expectStatus().isOk();
		get("/backend/a?access_token=t", h -> h.add("X-Forwarded-For", "10.7.7.7")).expectStatus().isOk();
	}

	// Without a token the gateway answers 401 with state 401001, and a blank header token or a
	// wrong anonymous secret still fails. A token in either header spelling or in the access_token
	// query parameter passes, as do paths matching ignore-urls and the configured anonymous
	// secret.
	@Test
	void accessTokenRequiredUnlessIgnoredOrAnonymous() {
		get("/backend/a", h -> {}).expectStatus().isUnauthorized()
				.expectBody().json("{\"state\":401001,\"cause\":\"access token is not correct!\"}");
		get("/backend/a", h -> h.add("X-Authorization-access_token", " ")).expectStatus().isUnauthorized();
		get("/backend/a", h -> h.add("X-Authorization-anonymous", "wrong")).expectStatus().isUnauthorized();
		get("/backend/a", h -> h.add("X-Authorization-access_token", "t")).expectStatus().isOk();
		get("/backend/a", h -> h.add("X-Authorization-access-token", "t")).expectStatus().isOk();
		get("/backend/a?access_token=t", h -> {}).expectStatus().isOk();
		get("/backend/open/a", h -> {}).expectStatus().isOk();
		get("/backend/a", h -> h.add("X-Authorization-anonymous", "s3cret")).expectStatus().isOk();
	}

	@Test
	void routeHeadersAndClientIpHeldWhileRouting() {
		// held is static and shared by all tests in the class, so it is cleared first.
		held.clear();
		get("/backend/a?access_token=t", h -> h.add("X-Forwarded-For", "10.1.2.3, 10.0.0.1")).expectStatus().isOk()
				.expectBody(String.class).isEqualTo("GET /a?access_token=t 10.1.2.3 /backend");
		// Only the first X-Forwarded-For entry is kept: the backend sees it in X-Real-IP, gets
		// /backend as the route header from the configured Path and the path with /backend
		// stripped, while all three holders carry that ip and the full /backend/a path.
		assertThat(held).containsExactly("10.1.2.3 10.1.2.3 /backend/a");
	}

	@Test
	void uriStatisticsCountedMostCalledFirstAndReset() {
		get("/uri-resources/reset", h -> {}).expectStatus().isOk();
		get("/backend/b?access_token=1", h -> {}).expectStatus().isOk();
		get("/backend/a?access_token=1", h -> {}).expectStatus().isOk();
		get("/backend/a?access_token=2", h -> {}).expectStatus().isOk();
		// Recorded keys use the route id and the backend's http URI without the query, so the two
		// calls to /a with different tokens add up to one entry with value 2, and /b has 1.
		String backend = "http://127.0.0.1:" + BACKEND.port();
		get("/uri-resources", h -> {}).expectBody().json("[{\"rowKey\":\"backend\",\"columnKey\":\"" + backend + "/a\",\"value\":2},"
				+ "{\"rowKey\":\"backend\",\"columnKey\":\"" + backend + "/b\",\"value\":1}]");
		get("/uri-resources/reset", h -> {}).expectStatus().isOk();
		get("/uri-resources", h -> {}).expectBody().json("[]");
	}

	@Test
	void heartbeatAddsDynamicAndSocketRoutes() {
		// Publishing a HeartbeatEvent makes the provider reachable under its service id, with the
		// prefix stripped and the route header taken from metadata; the backend sees the remote ip
		// because no proxy header is sent, and eureka gets no route, so it answers 404.
		publisher.publishEvent(new HeartbeatEvent(this, 1));
		get("/ibps-platform-provider/a/b?x=1&access_token=t", h -> {}).expectStatus().isOk()
				.expectBody(String.class).isEqualTo("GET /a/b?x=1&access_token=t 127.0.0.1 /ibps-platform-provider");
		get("/eureka/a?access_token=t", h -> {}).expectStatus().isNotFound();
		get("/druid-resources", h -> {}).expectBody().json(
				"[{\"name\":\"ibps-platform-provider\",\"url\":\"/ibps-platform-provider/druid/index.html\"}]");
		List<String> echoed = new ArrayList<>();
		HttpHeaders headers = new HttpHeaders();
		headers.add("X-Authorization-access_token", "t");
		// The handshake carries a token header; the session sends one text message and takes the
		// first reply, waiting at most ten seconds.
		new ReactorNettyWebSocketClient().execute(URI.create("ws://localhost:" + port + "/websocket/echo"), headers,
				session -> session.send(Mono.just(session.textMessage("hello")))
						.thenMany(session.receive().map(WebSocketMessage::getPayloadAsText).doOnNext(echoed::add).take(1))
						.then()).block(Duration.ofSeconds(10));
		// The backend's echo came back through the socket route added by the same heartbeat.
		assertThat(echoed).containsExactly("hello");
	}
}

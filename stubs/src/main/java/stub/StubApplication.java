// Stand-in (替身) for the IBPS side that the gateway fronts, not the IBPS platform itself.
package stub;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.ServletWebSocketHandlerRegistry;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 替身(stand-in)，不是IBPS平台：网关所对接的IBPS一侧。
 * <p>一个进程：localhost:8761上的Eureka服务端，并以ibps-platform-provider注册自身；
 * 任何HTTP路径返回所收请求(方法、路径、查询、请求头)的JSON回显，/websocket/** 回显每条文本消息。</p>
 */
@SpringBootApplication
@EnableEurekaServer
@EnableWebSocket
@RestController
public class StubApplication implements WebSocketConfigurer {

	public static void main(String[] args) {
		SpringApplication.run(StubApplication.class, args);
	}

	@RequestMapping("/**")
	public Map<String, Object> echo(HttpServletRequest request, @RequestHeader HttpHeaders headers) {
		Map<String, Object> echo = new LinkedHashMap<>();
		echo.put("method", request.getMethod());
		echo.put("path", request.getRequestURI());
		echo.put("query", request.getQueryString());
		echo.put("headers", headers.toSingleValueMap());
		return echo;
	}

	@Override
	public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
		// 先于回显的 /** 匹配
		((ServletWebSocketHandlerRegistry) registry).setOrder(-1);
		registry.addHandler(new TextWebSocketHandler() {
			@Override
			protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
				session.sendMessage(message);
			}
		}, "/websocket/**");
	}
}

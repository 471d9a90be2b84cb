/*
 * Starts the full application with its real configuration and checks the captured output for the
 * JVM info line, the runner's started line and an HttpClient connection line, which shows that the
 * startup hooks ran.
 */
package com.lc.ibps;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * 以真实配置启动并执行启动钩子
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class GatewayApplicationTest {

	@Test
	void startsAndRunsStartHooks(CapturedOutput output) {
		assertThat(output).contains("JVM ==> Name:", "GatewayApplication started.", "HttpClient ==> MaxConnections:");
	}
}

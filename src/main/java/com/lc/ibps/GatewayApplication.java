/*
 * Starts the gateway service, turns on service discovery and Hystrix, and keeps Spring Boot from
 * auto-configuring a data source, JPA or a JDBC transaction manager, so the gateway starts without
 * any database settings. Startup goes through IbpsApplication, and the methods inherited from
 * AbstractCommandLineRunner add JVM details and the gateway HTTP client pool settings to the log.
 */
package com.lc.ibps;

import com.lc.ibps.base.core.util.JvmUtil;
import com.lc.ibps.cloud.bootstrap.AbstractCommandLineRunner;
import com.lc.ibps.cloud.bootstrap.IbpsApplication;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.gateway.config.HttpClientProperties;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;

/**
 * 开启服务注册与发现
 */
@EnableDiscoveryClient
@EnableHystrix
@SpringBootApplication
@EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class , HibernateJpaAutoConfiguration.class , DataSourceTransactionManagerAutoConfiguration.class})
public class GatewayApplication extends AbstractCommandLineRunner{
	private static final Logger LOGGER = LoggerFactory.getLogger(GatewayApplication.class);

	// Spring Cloud Gateway's HTTP client settings; only ext reads them, and only to log them.
	@Autowired
	private HttpClientProperties httpClientProperties;

	public static void main(String[] args) throws IOException {
		try {
			// Any exception thrown during startup is logged and printed instead of rethrown, so
			// main returns normally.
			IbpsApplication.run(GatewayApplication.class, args);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			e.printStackTrace();
		}
	}
	
    @Override
    public void run(String... args) throws Exception{
    	super.run(args);
    }
    
    protected void init() {
    }

    @Override
    protected void printLog() {
    	// JVM details are written before the base class's own log output.
    	JvmUtil.jvmInfo();
    	super.printLog();
    }

    protected void ext() {
    	if(LOGGER.isInfoEnabled()) {
    		// Idle and life times may be unset; a null Duration is logged as 0 ms instead of
    		// failing on toMillis. The acquire timeout is logged as returned.
    		LOGGER.info("HttpClient ==> MaxConnections:{}, AcquireTimeout:{}'ms, MaxIdleTime:{}'ms, MaxLifeTime:{}'ms.",
				httpClientProperties.getPool().getMaxConnections(),
				httpClientProperties.getPool().getAcquireTimeout(),
				Optional.ofNullable(httpClientProperties.getPool().getMaxIdleTime()).orElse(Duration.ZERO).toMillis(),
				Optional.ofNullable(httpClientProperties.getPool().getMaxLifeTime()).orElse(Duration.ZERO).toMillis());
    	}
    }
}

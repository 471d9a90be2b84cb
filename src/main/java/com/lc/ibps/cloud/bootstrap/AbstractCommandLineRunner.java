/*
 * Template for work run once after the Spring Boot application has started: subclasses supply init
 * and ext, and run calls init, then the start log, then ext, in that order.
 */
package com.lc.ibps.cloud.bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.util.ClassUtils;

/**
 * 启动后执行：初始化、打印日志、扩展处理
 */
public abstract class AbstractCommandLineRunner implements CommandLineRunner {

	private static final Logger logger = LoggerFactory.getLogger(AbstractCommandLineRunner.class);

	@Override
	public void run(String... args) throws Exception {
		init();
		printLog();
		ext();
	}

	protected abstract void init();

	/**
	 * 打印启动日志
	 */
	protected void printLog() {
		// getUserClass strips a generated proxy subclass, so the log names the subclass as
		// declared.
		logger.info("{} started.", ClassUtils.getUserClass(this).getSimpleName());
	}

	protected abstract void ext();
}

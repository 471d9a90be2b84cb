/*
 * Logs the JVM's name, vendor and version, then its max, total and free memory and processor
 * count, at info level.
 */
package com.lc.ibps.base.core.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JVM信息
 */
public class JvmUtil {

	private static final Logger logger = LoggerFactory.getLogger(JvmUtil.class);

	/**
	 * Bytes per mebibyte; memory values are divided by it with integer division, so 1,572,864
	 * bytes logs as 1MB.
	 */
	private static final long MB = 1024 * 1024;

	/**
	 * 打印当前JVM名称、版本及内存
	 */
	public static void jvmInfo() {
		Runtime runtime = Runtime.getRuntime();
		logger.info("JVM ==> Name:{}, Vendor:{}, Version:{}.", System.getProperty("java.vm.name"),
				System.getProperty("java.vm.vendor"), System.getProperty("java.version"));
		logger.info("JVM ==> MaxMemory:{}MB, TotalMemory:{}MB, FreeMemory:{}MB, Processors:{}.", runtime.maxMemory() / MB,
				runtime.totalMemory() / MB, runtime.freeMemory() / MB, runtime.availableProcessors());
	}
}

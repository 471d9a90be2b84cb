/*
 * Blank checks on strings, where null, empty and whitespace-only values all count as blank.
 */
package com.lc.ibps.base.core.util.string;

import org.springframework.util.StringUtils;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isBlank(String str) {
		return !StringUtils.hasText(str);
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.hasText(str);
	}
}

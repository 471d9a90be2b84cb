/*
 * Keeps one RequestLocalModel per thread; remove clears the slot so a reused thread does not carry
 * the value into a later request.
 */
package com.lc.ibps.cloud.request;

/**
 * 当前请求信息的线程持有者
 */
public class RequestLocal {

	private static final ThreadLocal<RequestLocalModel> CURRENT = new ThreadLocal<>();

	public static RequestLocalModel getCurrent() {
		return CURRENT.get();
	}

	public static void setCurrent(RequestLocalModel current) {
		CURRENT.set(current);
	}

	public static void remove() {
		CURRENT.remove();
	}
}

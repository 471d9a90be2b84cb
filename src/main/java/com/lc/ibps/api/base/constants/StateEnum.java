/*
 * Numeric state codes for rejected requests, each enum constant holding one fixed int.
 */
package com.lc.ibps.api.base.constants;

/**
 * 返回状态码
 */
public enum StateEnum {
	/**非法token*/
	ILLEGAL_TOKEN(401001),
	/**非法ip*/
	ILLEGAL_IP(401002);

	private final int code;

	StateEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

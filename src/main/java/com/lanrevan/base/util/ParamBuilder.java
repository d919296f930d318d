package com.lanrevan.base.util;

import java.util.Map;

/**
 * Joins request parameters as k=v&k=v in the map's order; this is the text that is signed.
 */
public class ParamBuilder {

	public static String build(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}

/*
 * Reads an Alipay auth result map: resultStatus, result and memo are taken as they are, and result
 * is parsed as &-separated key=value pairs to pull out result_code and auth_code. Missing keys
 * leave fields null.
 */
package com.rentadex.sdk.alipay;

import java.util.Map;

/**
 * 支付宝授权结果：结果表中的resultStatus、result、memo，以及result中的result_code和auth_code
 *
 */
public class AuthResult {
	private String resultStatus;
	private String result;
	private String memo;
	private String resultCode;
	private String authCode;

	/**
	 * @param removeBrackets 是否去掉result中各值两边的引号
	 */
	public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
		memo = rawResult.get("memo");
		if (result == null) {
			return;
		}
		// A pair without '=' is skipped, and other keys are ignored. If a key repeats, its last
		// value wins.
		for (String pair : result.split("&")) {
			int split = pair.indexOf('=');
			if (split < 0) {
				continue;
			}
			String value = pair.substring(split + 1);
			// Only quotes on both ends are stripped, and only when removeBrackets is set:
			// "\"abc\"" becomes abc, while a lone "\"" is kept as it is.
			if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			String key = pair.substring(0, split);
			if (key.equals("result_code")) {
				resultCode = value;
			} else if (key.equals("auth_code")) {
				authCode = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getAuthCode() {
		return authCode;
	}

	@Override
	public String toString() {
		return "authCode={" + authCode + "}; resultStatus={" + resultStatus + "}; memo={" + memo + "}; result={" + result + "}";
	}
}

/*
 * Copies resultStatus, result and memo from the result map. Each field is null when its key is
 * absent, and nothing is parsed.
 */
package com.rentadex.sdk.alipay;

import java.util.Map;

/**
 * 支付宝支付结果，由PayTask.payV2返回的结果表构造
 *
 */
public class PayResult {
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(Map<String, String> rawResult) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
		memo = rawResult.get("memo");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}
}

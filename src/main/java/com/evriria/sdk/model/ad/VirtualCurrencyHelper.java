package com.evriria.sdk.model.ad;

import com.evriria.sdk.EvriRiaConfig;

import java.util.List;
import java.util.Map;

public class VirtualCurrencyHelper {

	/**
	 * Purpose of this class is to keep "knowledge" of virtual currency localized.
	 */

	public static boolean isVirtualCurrencyEnabled(Map<String, List<String>> headers) {

		// Only the first value of the EvriRia header is checked, for the JSON key text "vc".
		if (headers.containsKey(EvriRiaConfig.getHeaderName())
				&& headers.get((EvriRiaConfig
						.getHeaderName())).get(0).contains(
								"\"vc\":")) {
			return true;
		} else {
			return false;
		}
	}
}

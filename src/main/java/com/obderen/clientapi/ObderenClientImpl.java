/*
 * Turns an app-wall or ads config into query parameters and passes them, with the config's URL, to
 * a new requester on each call. The markup methods also pass the config's user agent. The
 * RequestString methods use requester overloads that take no user agent. getBannerMarkup rejects
 * an empty response with EmptyGetAdsException. Otherwise it places the response inside a script
 * element in a minimal HTML page with all margins and padding set to zero.
 */
package com.obderen.clientapi;

import com.obderen.sdk.AdParameters;

public class ObderenClientImpl implements ObderenClient {

	private static final String APPWALL_PARAM_USE_STATIC_LINKS = "sdk";
	
	@Override
	public String getAppWallMarkup(AppWallConfig config) {
		ObderenHttpApiParameters params = createParamsForGetAppWall(config);
		AppWallHttpRequester requester = new AppWallHttpRequester();
		return requester.request(params, config.getUrl(), config.getUserAgentHeader());
	}

	@Override
	public String getAppWallRequestString(AppWallConfig config) {
		ObderenHttpApiParameters params = createParamsForGetAppWall(config);
		AppWallHttpRequester requester = new AppWallHttpRequester();
		return requester.request(params, config.getUrl());
	}

	@Override
	public String getBannerMarkup(GetAdsConfig config) {
		ObderenHttpApiParameters params = createParamsForGetBanner(config);
		BannerHttpRequester requester = new BannerHttpRequester();
		String response = requester.request(params,
				AdsProvider.AcceptType.HTML, config.getUrl(), config.getUserAgentHeader());
		
		// trim makes a response containing only whitespace count as empty.
		if (response == null || response.trim().equals("")) {
			throw new EmptyGetAdsException("No banner for params: " + params);
		} else {
			// The response is inserted into the script element unchanged through %s.
			return String.format("<html><head><style>* {margin:0;padding:0;} </style></head>"
					+ "<script type='text/javascript'>"
					+ "%s</script></html>", response);
		}
	}

	@Override
	public String getBannerAdRequestString(GetAdsConfig config) {
		ObderenHttpApiParameters params = createParamsForGetBanner(config);
		BannerHttpRequester requester = new BannerHttpRequester();
		return requester.request(params, config.getUrl(), AdsProvider.AcceptType.HTML);
	}
	
	/**
	 * Query order: siteId and sdk=true come first, then the ad parameters, then any tracking pairs
	 * not already present.
	 */
	private ObderenHttpApiParameters createParamsForGetAppWall(AppWallConfig config) {
		ObderenHttpApiParameters params = new ObderenHttpApiParameters();
		params.addNameValuePair("siteId", Integer.toString(config.getSiteId()));
		params.addNameValuePair(APPWALL_PARAM_USE_STATIC_LINKS, "true");
		
		AdParameters adParams = config.getAdParameters();
		if(adParams != null){
			adParams.copyTo(params);
		}
		
		ObderenHttpApiParameters usageTrackingParams = config.getUsageTrackingParams();
		if (usageTrackingParams != null) {
			params.append(usageTrackingParams);
		}
		return params;
	}

	/**
	 * Here the ad parameters come before siteId, adTypeId, sessionId and totalCampaignsRequested,
	 * so the same values appear in a different order than in the app-wall query.
	 */
	private ObderenHttpApiParameters createParamsForGetBanner(GetAdsConfig config) {
		ObderenHttpApiParameters params = new ObderenHttpApiParameters();
		
		AdParameters adParams = config.getAdParameters();
		if(adParams != null){
			adParams.copyTo(params);
		}
		
		params.addNameValuePair("siteId", Integer.toString(config.getSiteId()));
		params.addNameValuePair("adTypeId", Integer.toString(config.getAdTypeId()));
		params.addNameValuePair("sessionId", config.getSessionId());
		params.addNameValuePair("totalCampaignsRequested", Integer.toString(config.getTotalCampaignsRequested()));

		ObderenHttpApiParameters usageTrackingParams = config.getUsageTrackingParams();
		if (usageTrackingParams != null) {
			params.append(usageTrackingParams);
		}
		return params;
	}
}

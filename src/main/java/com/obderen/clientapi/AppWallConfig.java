/*
 * Holds the settings for an app-wall request: site id, target URL, an optional User-Agent value,
 * extra usage-tracking parameters and ad parameters. ObderenClientImpl reads these fields to build
 * the query and to choose the URL and user agent. The two-argument constructor leaves the three
 * optional fields null; the parameter builder skips null ad and tracking parameters. Every field
 * can also be changed after construction.
 */
package com.obderen.clientapi;

import com.obderen.sdk.AdParameters;

public class AppWallConfig {
	private int siteId;
	private String url;
	private String userAgentHeader;
	private ObderenHttpApiParameters usageTrackingParams;
	private AdParameters adParameters;
	
	public AppWallConfig() {}
	
	public AppWallConfig(int siteId,
			String url) {
		this(siteId, url, null, null, null);
	}
	
	public AppWallConfig(int siteId,
			String url, String userAgentHeader,
			ObderenHttpApiParameters usageTrackingParams,
			AdParameters adParameters) {
		this.siteId = siteId;
		this.url = url;
		this.userAgentHeader = userAgentHeader;
		this.usageTrackingParams = usageTrackingParams;
		this.adParameters = adParameters;
	}
	
	public AdParameters getAdParameters(){
		return adParameters;
	}

	public void setAdParameters(AdParameters params){
		this.adParameters = params;
	}

	public int getSiteId() {
		return siteId;
	}
	
	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public ObderenHttpApiParameters getUsageTrackingParams() {
		return usageTrackingParams;
	}

	public void setUsageTrackingParams(ObderenHttpApiParameters usageTrackingParams) {
		this.usageTrackingParams = usageTrackingParams;
	}
	
	public String getUserAgentHeader() {
		return userAgentHeader;
	}

	public void setUserAgentHeader(String userAgentHeader) {
		this.userAgentHeader = userAgentHeader;
	}
}

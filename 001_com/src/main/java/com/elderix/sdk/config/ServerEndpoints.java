/*
 * Picks the server URLs for the deployment chosen in ServerEnvironment. Three parallel tables hold
 * one URL per Deployment constant, indexed by ordinal, so they must follow the enum's order. At
 * class initialization the static block first rewrites every entry through pointAtServer. Only
 * after that are the public URLs selected, since static initializers run in textual order.
 */
package com.elderix.sdk.config;

public class ServerEndpoints {
	///////////////////////////////////////////
	//          environment setting          //
	///////////////////////////////////////////	
	public static final ServerEnvironment.Region region = ServerEnvironment.region;
	public static final boolean ddad = ServerEnvironment.ddad;
	public static final boolean global = (region == ServerEnvironment.Region.GLOBAL);
	public static boolean developMode = ServerEnvironment.develop;
	public static final ServerEnvironment.Deployment deployment = ServerEnvironment.deployment;
	private static String[] baseUrls = {
		"",
		"",
		"http://adcfg-dev.example/1/",
		"http://adcfg.example/1/",
		"",
		"",		
	};
	private static String[] geoInfoUrls = {
		"http://geoinfo-cn.example/api/1/geoinfo",
		"http://geoinfo-cn.example/api/1/geoinfo",
		"http://geoinfo.example/api/1/geoinfo",
		"http://geoinfo.example/api/1/geoinfo",
		"http://geoinfo.example/api/1/geoinfo",
		"http://geoinfo.example/api/1/geoinfo"
	};
	
	public static final String sdkTag = "I2WAPI";
		
	private static String[] adConfigUrls = {
		"http://cdn-cn-dev.example/cdn/adcfg",
		"http://cdn-cn.example/cdn/adcfg",		
		"http://cdn-global-dev.example/cdn/adcfg",
		"http://cdn-global.example/cdn/adcfg",
		"http://metadata-dev.example/adcfg",
		"http://metadata-prod.example/adcfg",
	};
	// -Delderix.server=http://127.0.0.1:8080 points every built-in URL's scheme and host at that server
	static {
		// The loop bound is adConfigUrls.length, but all three arrays are indexed, so each needs
		// at least that many entries.
		for (int i = 0; i < adConfigUrls.length; i++) {
			baseUrls[i] = pointAtServer(baseUrls[i]);
			geoInfoUrls[i] = pointAtServer(geoInfoUrls[i]);
			adConfigUrls[i] = pointAtServer(adConfigUrls[i]);
		}
	}
	
	// The URL, with its scheme and host those of the elderix.server setting when that is set
	public static String pointAtServer(String url) {
		String server = System.getProperty("elderix.server");
		return server == null ? url : url.replaceFirst("^\\w+://[^/]+", server);
	}
	
	/**
	 * Fixed once at class load, so setting elderix.server afterwards leaves these unchanged.
	 */
	public static final String adConfigUrl = String.format("%s", adConfigUrls[ServerEndpoints.deployment.ordinal()]);
	public static final String baseUrl = String.format("%s", baseUrls[ServerEndpoints.deployment.ordinal()]);
	public static final String geoInfoUrl = String.format("%s", geoInfoUrls[ServerEndpoints.deployment.ordinal()]);
}

/*
 * Fixes the build's deployment target and derives its region, mode flags, path prefix and version
 * code from it at class load.
 */
package com.elderix.sdk.config;

public class ServerEnvironment {
	///////////////////////////////////////////
	//       developer sdk setting           //
	///////////////////////////////////////////	
	public static enum Deployment {
		CN_DEVELOP,
		CN_PRODUCTION,
		GLOBAL_DEVELOP,
		GLOBAL_PRODUCTION,
		DDAD_DEVELOP,
		DDAD_PRODUCTION
	}
	public static enum Region {
		CN,
		GLOBAL
	}
	///////////////////////////////////////////
	//           Environment setting         //
	///////////////////////////////////////////

	public static final Deployment deployment = Deployment.GLOBAL_PRODUCTION;
	/**
	 * Only the CN and GLOBAL develop targets count here; DDAD_DEVELOP does not.
	 */
	public static final boolean develop = ((deployment == Deployment.CN_DEVELOP) || (deployment == Deployment.GLOBAL_DEVELOP)); 
	public static final boolean ddad = ((deployment == Deployment.DDAD_PRODUCTION) || (deployment == Deployment.DDAD_DEVELOP)); 
	/**
	 * Any name not starting with CN_, including both DDAD targets, maps to GLOBAL.
	 */
	public static final Region region = (deployment.toString().toUpperCase().startsWith("CN_") ? Region.CN : Region.GLOBAL); 
	
	private static String[] pathPrefixes = {
		"/CrystalExpressCN",
		"/CrystalExpressCN",
		"/CrystalExpressGlobal",
		"/CrystalExpressGlobal",
		"/CrystalExpress",
		"/CrystalExpress"
	};
	/**
	 * Indexed by ordinal, so the array must follow Deployment's order.
	 */
	public static final String pathPrefix = pathPrefixes[deployment.ordinal()];
	public static final int[] version = {3, 5, 3, 0}; // 3.5.3
	public static final String sdkTag = "I2WAPI";
	/**
	 * 3 * 10000000 + 5 * 10000 + 3 * 100 + 0 = 30,050,300. Each part keeps its own digits only
	 * while the second part stays below 1000 and the last two stay below 100.
	 */
	public static final int versionCode = (version[0] * 10000000) + (version[1] * 10000) + (version[2] * 100) + version[3];
		
}

/*
 * Fixes the SDK's build settings at compile time: a version code, an API name and one chosen
 * deployment. Every other value comes from that deployment: the development flag, the DDAD flag,
 * the region and the URL path suffix.
 */
package com.elderix.sdk.config;

/**
 * Compile-time environment configuration.
 *
 * <p>{@link #isDevelop}, {@link #REGION} and the path suffix are derived from the {@link #DEPLOYMENT} constant.
 */
public class Environment {
    public enum Region { CN, GLOBAL }

    public enum Deployment {
        CN_DEVELOP,
        CN_PRODUCTION,
        GLOBAL_DEVELOP,
        GLOBAL_PRODUCTION,
        DDAD_DEVELOP,
        DDAD_PRODUCTION,
    }

    /** SDK version components, combined into {@link #versionCode}. */
    public static final int[] versionParts = new int[]{2, 4, 13, 0};

    public static final String apiName = "I2WAPI";

    /**
     * Packs the four parts into one integer: 2*10000000 + 4*10000 + 13*100 + 0 = 20041300. This
     * only stays readable while the last three parts stay below 1000, 100 and 100.
     */
    public static final int versionCode = versionParts[0] * 10000000 +
            versionParts[1] * 10000 +
            versionParts[2] * 100 +
            versionParts[3];

    //----------------------------------------------
    public static final Deployment DEPLOYMENT = Deployment.CN_PRODUCTION;

    /**
     * Indexed by Deployment.ordinal(), so the entries must stay in the enum's declaration order. A
     * constant added to the enum needs a matching entry here.
     */
    private static String[] PATH_SUFFIXES = {
            "/CrystalExpressCN",                                            //CN_DEVELOP
            "/CrystalExpressCN",                                            //CN_PRODUCTION
            "/CrystalExpressGlobal",                                        //GLOBAL_DEVELOP
            "/CrystalExpressGlobal",                                        //GLOBAL_PRODUCTION
            "/CrystalExpress",                                              //DDAD_DEVELOP
            "/CrystalExpress"                                               //DDAD_PRODUCTION
    };
    public static final boolean isDevelop = DEPLOYMENT == Deployment.CN_DEVELOP || DEPLOYMENT == Deployment.GLOBAL_DEVELOP
            || DEPLOYMENT == Deployment.DDAD_DEVELOP;

    public static final boolean isDdadProduction = DEPLOYMENT == Deployment.DDAD_PRODUCTION || DEPLOYMENT == Deployment.DDAD_DEVELOP;

    /**
     * A deployment counts as CN only when its name starts with "CN_". Both DDAD deployments
     * therefore fall into GLOBAL.
     */
    public static final Region REGION = DEPLOYMENT.toString().toUpperCase().startsWith("CN_") ? Region.CN : Region.GLOBAL;
    public static final String pathSuffix = PATH_SUFFIXES[DEPLOYMENT.ordinal()];
}

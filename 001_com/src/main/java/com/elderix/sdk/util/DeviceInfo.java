/*
 * Collects app, device, storage and SDK state and packs it into one JSON request body. The small
 * getters read the manifest, package info, Build fields and telephony state, and each returns a
 * fallback instead of throwing. buildRequestJson combines them with storage figures from
 * DeviceInfo2, screen figures from DeviceMetrics and the bitmap cache of AdManager2. It also adds
 * the database rows, counters and config strings the caller has already loaded; it reads none of
 * those itself.
 */
package com.elderix.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.config.ServerEnvironment;
import com.elderix.sdk.model.CounterMap;
import com.elderix.sdk.storage.RepoDatabaseHelper;

public class DeviceInfo {
    // 從 AndroidManifest.xml 中的 meta data 中取 crystal id
    public static String getCrystalId(Context context) {
        String crystalId = null;
        try {
            // Any failure here, such as this package not being found or a null metaData bundle,
            // lands in the empty catch and leaves null.
            crystalId = (String)context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("CRYSTAL_ID");
            // Only a value of exactly 32 characters is kept; an empty or differently sized value
            // becomes null, so callers have to handle null.
            if(StringUtils.isEmpty(crystalId) || crystalId.length() != 32) {
                crystalId = null;
            }
        }
        catch (Exception e) {
        }

        return crystalId;
    }

    /**
     * Gives "0.0.0" for a null context or when the package manager cannot find this package;
     * getAppVersionCode below falls back to 0 in the same two cases.
     */
    public static String getAppVersionName(Context context) {
        if(context == null) {
            return "0.0.0";
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "0.0.0";
            }
        }
    }

    public static int getAppVersionCode(Context context) {
        if(context == null) {
            return 0;
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSimOperator(Context context) {
        String simOperator = null;
        if (context != null) {
            try {
                // "phone" is the telephony service name; a null manager or a thrown exception is
                // swallowed and the result stays null.
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
                // The operator (the SIM provider's MCC+MNC string) is read only in the ready
                // state; every other SIM state returns null.
                switch (telephonyManager.getSimState()) {
                    case TelephonyManager.SIM_STATE_READY:
                        simOperator = telephonyManager.getSimOperator();
                        break;
                }
            }
            catch (Exception e) {}
        }

        return simOperator;
    }

    public static int getSdkVersion() {
        // This is the SDK's own version from ServerEnvironment, not the host app's, which
        // getAppVersionCode reports as "av".
        return ServerEnvironment.versionCode;
    }

    /**
     * Builds the body in a fixed order: device fields, db_info, storage_info, req_info, then the
     * four parsed config objects. Null lists and maps become empty arrays or objects rather than
     * missing keys. The only checked failure is JSONException, thrown when a non-null config
     * string is not a JSON object.
     */
    public static JSONObject buildRequestJson(Context context, String deviceId, String crystalId, List<RepoDatabaseHelper.AdUnitStat> adUnitStats, List<RepoDatabaseHelper.CampaignRecord> campaignRecordList, List<RepoDatabaseHelper.FrequencyCap> frequencyCaps, SparseArray<String> spPreferences, CounterMap reqStat, Map<String, Integer> waitingReqStat, String servingCfgString, String phCfgString, String adListString, String adSourceCfgString) throws JSONException {
        JSONObject jo = new JSONObject();

        DeviceInfo2 deviceInfo2 = DeviceInfo2.getInstance(context);

        // org.json's put removes the key when the value is null, so a null deviceId or crystalId,
        // or a null operator under "cr", leaves that key out of the body.
        jo.put("device_id", deviceId);
        jo.put("crystal_id", crystalId);
        jo.put("ot", 0);
        jo.put("level", DeviceMetrics.getLevel());
        jo.put("screen_width", DeviceMetrics.getScreenWidth());
        jo.put("screen_height", DeviceMetrics.getScreenHeight());
        jo.put("dpi", DeviceMetrics.getDpi());
        jo.put("cr", DeviceInfo.getSimOperator(context));
        jo.put("mf", DeviceInfo.getManufacturer());
        jo.put("dm", DeviceInfo.getDeviceModel());
        // External totals are measured on the creative directory path and internal ones on the app
        // cache directory; asset and creative usage come from DeviceInfo2.getDirectorySize.
        jo.put("max_external_storage", DeviceInfo2.getTotalSpace(deviceInfo2.getCreativeDir()));
        jo.put("available_external_storage", deviceInfo2.getAvailableExternalStorage());
        jo.put("max_internal_storage", DeviceInfo2.getTotalSpace(context.getCacheDir().getAbsolutePath()));
        jo.put("available_internal_storage", DeviceInfo2.getAvailableSpace(context.getCacheDir().getAbsolutePath()));
        jo.put("asset_storage", DeviceInfo2.getDirectorySize(deviceInfo2.getAssetDir()));
        jo.put("creative_storage", DeviceInfo2.getDirectorySize(deviceInfo2.getCreativeDir()));
        jo.put("sv", getSdkVersion());
        jo.put("av", getAppVersionCode(context));
        // maxMemory is the heap limit in bytes; the two cache values are whatever size and maxSize
        // report for AdManager2's bitmap cache.
        jo.put("maximum_heap_size", Runtime.getRuntime().maxMemory());
        jo.put("bitmap_cache_size", AdManager2.getInstance(context).getBitmapCache().size());
        jo.put("bitmap_maximum_cache_size", AdManager2.getInstance(context).getBitmapCache().maxSize());

        {
            // db_info is an array of four one-key objects in this order: unitstate, adstate,
            // adFreqcapState, preference. Each holds an array, which is empty when its list is
            // null.
            JSONArray dbInfo = new JSONArray();

            JSONObject adUnitStatStore = new JSONObject();
            {
                JSONArray unitStateStat = new JSONArray();

                if(adUnitStats != null) {
                    for(RepoDatabaseHelper.AdUnitStat stat: adUnitStats) {
                        JSONObject unitStateRec = new JSONObject();

                        unitStateRec.put("unit_id", stat.adUnitId);
                        unitStateRec.put("date", stat.date);
                        unitStateRec.put("request", stat.requests);
                        unitStateRec.put("response", stat.responses);

                        unitStateStat.put(unitStateRec);
                    }
                }

                adUnitStatStore.put("unitstate", unitStateStat);
            }

            dbInfo.put(adUnitStatStore);

            JSONObject adStateStore = new JSONObject();
            {
                JSONArray adStateRec = new JSONArray();
                if(campaignRecordList != null) {
                    for(RepoDatabaseHelper.CampaignRecord record: campaignRecordList) {
                        JSONObject adStateObj = new JSONObject();

                        adStateObj.put("campaign_id", record.campaignId);
                        adStateObj.put("status", record.status);
                        adStateObj.put("reused", record.reused);
                        adStateObj.put("total_file_size", record.totalFileSize);
                        adStateObj.put("last_view", record.lastView);
                        adStateObj.put("total_impression", record.totalImpression);
                        adStateObj.put("total_click", record.totalClick);
                        adStateObj.put("allowed_impression", record.allowedImpression);

                        adStateRec.put(adStateObj);
                    }
                }

                adStateStore.put("adstate", adStateRec);
            }

            dbInfo.put(adStateStore);

            JSONObject adFreqcapStateStore = new JSONObject();
            {
                JSONArray adFreqcapStateRec = new JSONArray();
                if(frequencyCaps != null) {
                    for(RepoDatabaseHelper.FrequencyCap cap: frequencyCaps) {
                        JSONObject adFreqcapRec = new JSONObject();

                        adFreqcapRec.put("campaign_id", cap.campaignId);
                        adFreqcapRec.put("first_view", cap.firstView);
                        adFreqcapRec.put("impressions", cap.impressions);
                        adFreqcapRec.put("sliding_window", cap.slidingWindow);

                        adFreqcapStateRec.put(adFreqcapRec);
                    }
                }

                adFreqcapStateStore.put("adFreqcapState", adFreqcapStateRec);
            }

            dbInfo.put(adFreqcapStateStore);

            JSONObject preferenceStore = new JSONObject();
            {
                JSONArray preferenceRec = new JSONArray();
                if(spPreferences != null) {
                    // SparseArray keeps keys sorted ascending, so preferences go out ordered by
                    // id; keys added as 7 then 2 are sent as 2 then 7.
                    for (int i=0; i<spPreferences.size(); i++) {
                        JSONObject pref = new JSONObject();
                        int recId = spPreferences.keyAt(i);

                        pref.put("id", recId);
                        pref.put("value", spPreferences.get(recId));

                        preferenceRec.put(pref);
                    }
                }

                preferenceStore.put("preference", preferenceRec);
            }

            dbInfo.put(preferenceStore);

            jo.put("db_info", dbInfo);
        }

        {
            JSONArray storageInfo = new JSONArray();
            // Files are listed only when storage is available and the creative directory exists;
            // otherwise storage_info is an empty array. Only direct entries appear, each with its
            // size in bytes and modification time in epoch milliseconds.
            if(DeviceInfo2.isStorageAvailable()) {
                File dir = new File(deviceInfo2.getCreativeDir());
                if(dir.exists()) {
                    for(File file: dir.listFiles()) {
                        JSONObject rec = new JSONObject();

                        rec.put("name", file.getName());
                        rec.put("size", file.length());
                        rec.put("updated_time", file.lastModified());

                        storageInfo.put(rec);
                    }
                }
            }

            jo.put("storage_info", storageInfo);
        }

        {
            JSONObject reqInfo = new JSONObject();
            {
                // A null counter map becomes an empty object, so req_info always carries both
                // "stored" and "pending".
                if(reqStat != null) {
                    reqInfo.put("stored", CounterMap.toJson(reqStat));
                }
                else {
                    reqInfo.put("stored", new JSONObject());
                }

                if(waitingReqStat != null) {
                    JSONObject pendingInfo = new JSONObject();

                    // Pending counts are copied one key at a time, so a map of {"u1": 3} is sent
                    // as {"u1": 3}.
                    for(String unitId: waitingReqStat.keySet()) {
                        pendingInfo.put(unitId, waitingReqStat.get(unitId));
                    }

                    reqInfo.put("pending", pendingInfo);
                }
                else {
                    reqInfo.put("pending", new JSONObject());
                }
            }

            jo.put("req_info", reqInfo);
        }

        // Each string is parsed into a JSON object so it nests as an object instead of an escaped
        // string; null becomes {}.
        jo.put("serving_cfg", new JSONObject(servingCfgString != null? servingCfgString: "{}"));
        jo.put("ph_cfg", new JSONObject(phCfgString != null? phCfgString: "{}"));
        jo.put("ad_list", new JSONObject(adListString != null? adListString: "{}"));
        jo.put("adsource_cfg", new JSONObject(adSourceCfgString != null? adSourceCfgString: "{}"));

        return jo;
    }
}

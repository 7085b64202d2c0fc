/*
 * Chooses the directories for downloaded creatives and stored data. save has to run before saveAll
 * or getBasePath, which only return what it stored. In ddad mode both directories sit under the
 * external root plus pathPrefix when it is mounted; otherwise creatives use internalDir and data
 * goes under getFilesDir. Outside ddad mode an unmounted volume uses internalDir, and a mounted
 * one nests Creatives under the first 8 characters of the crystal id.
 */
package com.elderix.sdk.util;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;

import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.config.ServerEnvironment;
import com.elderix.sdk.contract.LocalStore;

public class StoragePaths implements LocalStore {
	private String appDirectory = null;
	private String baseDir = null;
    private String dataDir = null;

	private boolean externalMounted = false;
	
	public StoragePaths() {
	}
			
	@Override
	public void save(Context context, String internalDir) {
		externalMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		try {
		    if(ServerEndpoints.ddad) {
		    	if(externalMounted) {
		    		baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
		    				ServerEnvironment.pathPrefix +
		    				"/Creatives/";
                    dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
		    				ServerEnvironment.pathPrefix +
		    				"/Data/";
		    	}
		    	else {
		    		baseDir = internalDir;
                    dataDir = context.getFilesDir() + ServerEnvironment.pathPrefix + "/Data/";
		    	}

	        	return;
		    }

            if (!externalMounted) {
				baseDir = internalDir;
				return;
			}

			// A null crystal id makes substring throw; the catch logs it and baseDir keeps its
			// earlier value.
			final String crystalId = DeviceInfo.getCrystalId(context);
			final String shortCrystalId = crystalId.substring(0, 8);
			
			final String middle = ServerEnvironment.pathPrefix + "/" + shortCrystalId;
			appDirectory = middle;
			baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + middle + "/Creatives/";
		}
		catch(Exception e) {
			Logger.logThrowable(e);
		}
	}
	
	@Override
	public void saveAll(Context context, ArrayList<String> dirs) {
		if(ServerEndpoints.ddad) {
			dirs.add(baseDir);
            dirs.add(dataDir);
			return;
		}
		
		// appDirectory is the path below the storage root, not an absolute path, and stays null
		// when external storage was not mounted.
		dirs.add(appDirectory);
		dirs.add(baseDir);
	}
	
	@Override
	public String getBasePath() {
		return baseDir;
	}
}

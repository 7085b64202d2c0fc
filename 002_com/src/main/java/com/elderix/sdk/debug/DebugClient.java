/*
 * Bridges the SDK to a remote debug server over a WebSocket. connect() reads the server address
 * from the served config and opens the socket on a single-thread executor. onConnected() stores
 * the socket and queues a login message carrying device and storage details. Commands that arrive
 * on the socket's reader thread are answered with JSON views of the ad database, the creative
 * files, the request counters or the cached configuration. Every outgoing task runs on the same
 * executor and first calls waitUntilReady(), so sends queued during a connect run only once its
 * outcome is known.
 */
package com.elderix.sdk.debug;

import android.content.Context;
import android.util.SparseArray;

import com.elderix.sdk.ad.Scheduler;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.config.ServerEndpoints;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.CounterMap;
import com.elderix.sdk.model.PricingModel;
import com.elderix.sdk.storage.RepoDatabaseHelper;
import com.elderix.sdk.store.AdContext;
import com.elderix.sdk.util.DeviceInfo;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.DeviceMetrics;
import com.elderix.sdk.util.HttpClient;
import com.elderix.sdk.util.Logger;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as connect, message and pong listener for the socket it opens, so every socket callback
 * lands here, along with raw SDK events from RawMessageListener.
 */
public class DebugClient implements RawMessageListener, WebSocketClient.PongListener, WebSocketClient.MessageListener, WebSocketClient.ConnectListener
{
	/**
	 * True only from the start of a connection attempt until onConnected runs; it is guarded by
	 * lock, and waitUntilReady waits on lock while it is set.
	 */
	private boolean connecting = false;
	/**
	 * Set only by a successful onConnected and cleared by disconnect; a non-null value means sends
	 * can proceed.
	 */
	private WebSocketClient webSocket = null;
	/**
	 * One worker thread, so connect, login, event and reply tasks run strictly in the order they
	 * are queued.
	 */
	private ExecutorService executor = null;
	private Context context = null;
	private AdContext adStore = null;
	private Scheduler sdkSession = null;
	private String deviceId = null;
	/**
	 * Monitor for the connecting flag and for the hand-off between onConnected and waitUntilReady.
	 */
	private Object lock = null;
	
	public DebugClient(Context context, AdContext dataStore, Scheduler sdkSession)
    {
		this.context = context;
		this.adStore = dataStore;
		this.sdkSession = sdkSession;
		deviceId = dataStore.getDeviceId();
		lock = new Object();
		executor = Executors.newSingleThreadExecutor();
    }
	
	/**
	 * Does nothing when there is no served config or the config names no debug server. The socket
	 * is opened on the executor rather than the caller's thread, because the WebSocketClient
	 * constructor connects and handshakes synchronously, pausing 5 seconds between attempts.
	 */
	public void connect()
	{
		String url = null;
		
		// The served config's debug_config.server
		SdkConfig config = adStore.getSdkConfig();
		if(config == null) return;
		String debugServer = config.getDebugServer();
		if(debugServer == null) return;
		url = debugServer;
		
		final String final_url = url;
		
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Already connected
				if(waitUntilReady() == true) return;
				
				// The WebSocketClient constructor reports back through onConnected on this same
				// thread, reentering lock to clear connecting and store the socket before this
				// block ends.
				synchronized(lock)
				{
					connecting = true;
					
					if(ServerEndpoints.developMode == true)
					{
						Logger.logDebug(String.format("Connecting to debug server [%s][protocol = %s]", final_url, "torrobex"));
					}
					// The created object is not kept here; it reaches webSocket only through
					// onConnected when the handshake succeeds.
					new WebSocketClient(final_url, "torrobex", DebugClient.this);
				}
			}
		});
	}
	
	/**
	 * Closing joins the socket's reader thread unless it is called from that thread, so this can
	 * block until that thread ends.
	 */
	public void disconnect()
	{
		if(webSocket != null)
		{
			webSocket.close();
			webSocket = null;
		}
	}
	
	
	/**************************************************************************
	 * 
	 * Listener Methods
	 * 
	 **************************************************************************/
	@Override
	public void onConnected(Exception exception, WebSocketClient webSocketClient)
	{
		// Runs on the executor thread inside connect's synchronized block. On failure webSocket is
		// left unchanged and waiters are woken to find no socket. On success the socket is stored
		// before notifyAll, so woken waiters find it.
		synchronized(lock)
		{
			connecting = false;
			if(exception != null)
			{
				Logger.logException(exception);
				lock.notifyAll();
			}
			else
			{
				if(ServerEndpoints.developMode == true)
				{
					Logger.logDebug("Debug server connected");
				}
				
				this.webSocket = webSocketClient;
				this.webSocket.setMessageListener(this);
				this.webSocket.setPongListener(this);
				
				lock.notifyAll();
				
				// Only queues the login task, which runs after the current connect task returns
				// because the executor has a single thread.
				sendLoginMessage();
			}
		}
	}
	
	@Override
	public void onRawMessage(final String message)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if(waitUntilReady() == false) return;
				
				try
				{
					JSONObject response = new JSONObject();
					
					//message
					response.put("device_id", deviceId);
					response.put("type", "event");
					response.put("message", message);
					response.put("time", System.currentTimeMillis());

					webSocket.sendText(response.toString());
				}
				catch(Exception exception)
				{
					if(ServerEndpoints.developMode == true)
					{
						Logger.logException(exception);
					}
				}
			}
		});
	}
	
	@Override
	public void onMessage(String message)
	{
		try
		{
			Logger.logDebug("String available : %s", message);
			
			// Any text containing "snapshot", JSON or not, triggers a snapshot upload to a fixed
			// percent-encoded endpoint instead of command handling.
			if(message.indexOf("snapshot") != -1)
			{
				String encoded_url = "http%3A%2F%2Fapi.example%2Fapi%2F1%2FSnapshots";
				requestSnapshot(encoded_url);
				return;
			}
			
			JSONObject msg = new JSONObject(message);
			
			String type = msg.getString("type");
			if(type.equals("command") == true)
			{
				// Each reply method echoes msg_type as command and replyTo, so the server can
				// match the answer to its request.
				String msg_type = msg.getString("message");
				String replyTo = msg.getString("replyTo");
				if(msg_type.equals("database") == true)
				{
					//response
					replyDatabase(msg_type, replyTo);
				}
				else if(msg_type.equals("storage") == true)
				{
					//response
					replyStorage(msg_type, replyTo);
				}
				else if(msg_type.equals("request_history") == true)
				{
					//response
					replyRequestHistory(msg_type, replyTo);
				}
				else if(msg_type.equals("configuration") == true)
				{
					//response
					replyConfiguration(msg_type, replyTo);
				}
				else if(msg_type.equals("cleanup") == true)
				{
				}
			}
			else if(type.equals("ping") == true)
			{
				//response
				try
				{
					// Pings are answered inline on the reader thread rather than through the
					// executor, so they do not wait behind queued replies.
					JSONObject response = new JSONObject();
					response.put("type", "pong");
	
					webSocket.sendText(response.toString());
				}
				catch(Exception exception)
				{
					Logger.logException(exception);
				}
			}
		}
		catch(Exception exception)
		{
			if(ServerEndpoints.developMode == true)
			{
				Logger.logException(exception);
			}
		}
	}
	
	@Override
	public void onPong(String message)
	{
		if(ServerEndpoints.developMode == true)
		{
			Logger.logDebug("Receive pong message : " + message);
		}
	}
	
	
	/**************************************************************************
	 * 
	 * Private Methods
	 * 
	 **************************************************************************/
	// Waits while a connection attempt is running; true if a socket is available
	private boolean waitUntilReady()
	{
		try
		{
			synchronized(lock)
			{
				// Waits a single time: it returns on the notifyAll from onConnected, and then the
				// socket field decides the result. An interruption or any other exception counts
				// as not ready.
				if(connecting == true) lock.wait();
			}
			
			if(webSocket != null) return true;
			
			return false;
		}
		catch(Exception exception)
		{
			return false;
		}
	}
	
	// The ad lists kept per network, by network id
	private String getAdLists() throws JSONException
	{
		// Each network id becomes a string JSON key; for example, key 3 maps to "3". An empty
		// array gives "{}", never null.
		SparseArray<JSONObject> lists = sdkSession.getAdRepository().getCachedAdLists();
		JSONObject json = new JSONObject();
		for(int i = 0; i < lists.size(); i++)
		{
			json.put(String.valueOf(lists.keyAt(i)), lists.valueAt(i));
		}
		return json.toString();
	}
	
	/**
	 * Sends a login record keyed by device_id with screen metrics, connection type, device model
	 * and manufacturer, the total space where the creative directory lives, and the byte sizes of
	 * the asset and creative directories.
	 */
	private void sendLoginMessage()
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if(waitUntilReady() == false) return;
				
				try
				{
					DeviceInfo2 appConfig = DeviceInfo2.getInstance(context);
					
					JSONObject response = new JSONObject();
					
					//device_id
					response.put("device_id", deviceId);
					
					//type
					response.put("type", "login");
					
					//os
					response.put("ot", 0);
					
					//level
					response.put("level", DeviceMetrics.getLevel());
					
					//dpi
					response.put("dpi", DeviceMetrics.getDpi());
					
					//screen_width
					response.put("screen_width", DeviceMetrics.getScreenWidth());
					
					//screen_height
					response.put("screen_height", DeviceMetrics.getScreenHeight());
					
					//connection type
					response.put("cr", adStore.getNetworkType());
					
					//device_module
					response.put("dm", DeviceInfo.getDeviceModel());
					
					//manufacturer
					response.put("mf", DeviceInfo.getManufacturer());
					
					//MAX_STORAGE
					response.put("max_storage", DeviceInfo2.getTotalSpace(appConfig.getCreativeDir()));
					
					response.put("asset_storage", DeviceInfo2.getDirectorySize(DeviceInfo2.getInstance(context).getAssetDir()));
					
					response.put("creative_storage", DeviceInfo2.getDirectorySize(DeviceInfo2.getInstance(context).getCreativeDir()));
					
					webSocket.sendText(response.toString());
				}
				catch(Exception exception)
				{
					if(ServerEndpoints.developMode == true)
					{
						Logger.logException(exception);
					}
				}
			}
		});
	}
	
	/**
	 * Replies with one entry per campaign record: adid, last_view and a state string. The state
	 * string is built from the campaign status and its pricing model and, except for CPD and CPH
	 * campaigns, one bracketed section per matching frequency-cap record.
	 */
	private void replyDatabase(final String command, final String replyTo)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if(waitUntilReady() == false) return;
				
				try
				{
					JSONObject response = new JSONObject();
					response.put("uid", deviceId);
					response.put("type", "client-reply");
					response.put("command", command);
					response.put("replyTo", replyTo);
					
					String state = null;
					JSONArray msgArray = new JSONArray();
					
					List<RepoDatabaseHelper.CampaignRecord> impressions = sdkSession.getAdRepository().getCampaignStates();
					List<RepoDatabaseHelper.FrequencyCap> views = sdkSession.getAdRepository().getFreqStates();
					
					if(impressions != null)
					{
						RepoDatabaseHelper.CampaignRecord impression = null;
						for(int i=0; i<impressions.size(); i++)
						{
							impression = impressions.get(i);
							
							JSONObject json = new JSONObject();
							json.put("adid", impression.campaignId);
							json.put("last_view", impression.lastView);
							
							// status is used as an ordinal into Ad.CampaignStatus. An out-of-range
							// value, or a campaign with no profile, throws, and then the whole
							// reply is not sent.
							String status = Ad.CampaignStatus.values()[impression.status].toString();
							
							Ad adProfile = sdkSession.getAdRepository().getProfile(impression.campaignId);
							Map<Integer, Ad.Limit.Entry> freqCaps = adProfile.getLimits(); 
							
							state = status+",[" + adProfile.getPricingModel() + "]";
							if(adProfile.getPricingModel() == PricingModel.CPD
									|| adProfile.getPricingModel() == PricingModel.CPH)
							{
							}
							else
							{
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								if(views != null)
								{
									RepoDatabaseHelper.FrequencyCap view = null;
									
									for(int j=0; j<views.size(); j++)
									{
										view = views.get(j);
										if(view.campaignId.equals(impression.campaignId))
										{
											// Example: take a record with slidingWindow 24,
											// firstView 0 and impressions 2, whose profile has a
											// limit keyed 24 with cap 5. It appends
											// ",[SlidingWindow=24
											// hr,FreqCap=5,FirstView=0,Impressions=2]" to the
											// state.
											state += ",";
											state += "[";
											
											//SlidingWindow
											state += "SlidingWindow=" + view.slidingWindow + " hr";
											
											//FreqCap
											for(Integer window : freqCaps.keySet())
											{
												// FreqCap is added only when the profile has a limit
												// whose window equals this record's sliding window.
												if(window.intValue() == view.slidingWindow)
												{
													state += ",FreqCap=" + freqCaps.get(window).getCapValue();
													break;
												}
											}
											
											//FirstView
											
											String str_firstview = (view.firstView == 0) ?
												("0") : sdf.format(new Date(view.firstView));
											
											state += ",FirstView=" + str_firstview;
											
											//Impressions
											state += ",Impressions=" + view.impressions;
											
											state += "]";
										}
									}
								}
							}
							
							json.put("state", state);
							
							msgArray.put(json);
						}
					}
					
					response.put("message", msgArray);
					
					webSocket.sendText(response.toString());
				}
				catch(Exception exception)
				{
					if(ServerEndpoints.developMode == true)
					{
						Logger.logException(exception);
					}
				}
			}
		});
	}
	
	/**
	 * Lists each entry of the creative directory with its name, size in bytes and last-modified
	 * time. The list is empty when storage is unavailable or the directory does not exist.
	 */
	private void replyStorage(final String command, final String replyTo)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if(waitUntilReady() == false) return;
				
				try
				{
					JSONObject response = new JSONObject();
					response.put("uid", deviceId);
					response.put("type", "client-reply");
					response.put("command", command);
					response.put("replyTo", replyTo);
					
					JSONArray msgArray = new JSONArray();
					
					if(DeviceInfo2.isStorageAvailable() == true)
					{
						File creativeDir = new File(DeviceInfo2.getInstance(context).getCreativeDir());
						if(creativeDir.exists() == true)
						{
							for(File file : creativeDir.listFiles())
							{
								JSONObject json = new JSONObject();
								json.put("name", file.getName());
								json.put("size", file.length());
								json.put("updated_time", file.lastModified());
								
								msgArray.put(json);
							}
						}
					}
					
					response.put("message", msgArray);
					
					webSocket.sendText(response.toString());
				}
				catch(Exception exception)
				{
					if(ServerEndpoints.developMode == true)
					{
						Logger.logException(exception);
					}
				}
			}
		});
	}
	
	/**
	 * Replies with the stored request counters from the data store and the pending per-slot counts
	 * from the scheduler; each is replaced by an empty object when null.
	 */
	private void replyRequestHistory(final String command, final String replyTo)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if(waitUntilReady() == false) return;
				
				try
				{
					JSONObject response = new JSONObject();
					response.put("uid", deviceId);
					response.put("type", "client-reply");
					response.put("command", command);
					response.put("replyTo", replyTo);
					
					JSONObject msgBody = new JSONObject();
					
					CounterMap snapshot = adStore.getRequestStats();
					if(snapshot != null)
					{
						JSONObject json = CounterMap.toJson(snapshot);
						msgBody.put("stored", json);
					}
					else
					{
						msgBody.put("stored", new JSONObject());
					}
					
					Map pendings = sdkSession.getAdCounts();
					if(pendings != null)
					{
						JSONObject pendings_json = new JSONObject();
						
						Set<String> slots = pendings.keySet();
						for(String slot : slots)
						{
							pendings_json.put(slot, pendings.get(slot));
						}
						
						msgBody.put("pending", pendings_json);
					}
					else
					{
						msgBody.put("pending", new JSONObject());
					}
					
					response.put("message", msgBody);
					
					webSocket.sendText(response.toString());
				}
				catch(Exception exception)
				{
					if(ServerEndpoints.developMode == true)
					{
						Logger.logException(exception);
					}
				}
			}
		});
	}
	
	/**
	 * Sends the two cached config strings .serving_cfg and .ph_cfg and the per-network ad lists,
	 * each parsed back into a JSON object. A cached value that is not valid JSON throws, and then
	 * no reply is sent.
	 */
	private void replyConfiguration(final String command, final String replyTo)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if(waitUntilReady() == false) return;
				
				try
				{
					JSONObject response = new JSONObject();
					response.put("uid", deviceId);
					response.put("type", "client-reply");
					response.put("command", command);
					response.put("replyTo", replyTo);
					
					JSONObject msgBody = new JSONObject();
					
					String serving_cfg = adStore.getCachedValue(".serving_cfg");
					String ph_cfg = adStore.getCachedValue(".ph_cfg");
					String ads_cfg = getAdLists();
					
					if(serving_cfg != null)
					{
						msgBody.put("serving_cfg", new JSONObject(serving_cfg));
					}
					
					if(ph_cfg != null)
					{
						msgBody.put("ph_cfg", new JSONObject(ph_cfg));
					}
					
					// getAdLists never returns null, so ad_list is always present.
					if(ads_cfg != null)
					{
						msgBody.put("ad_list", new JSONObject(ads_cfg));
					}
					
					response.put("message", msgBody);
					
					webSocket.sendText(response.toString());
				}
				catch(Exception exception)
				{
					if(ServerEndpoints.developMode == true)
					{
						Logger.logException(exception);
					}
				}
			}
		});
	}
	
	/**
	 * Posts a full snapshot of the SDK state, wrapped as {"snapshot": ...}, to the decoded URL
	 * after ServerEndpoints.pointAtServer rewrites it. Both result callbacks are empty, so the
	 * outcome is not acted on.
	 */
	private void requestSnapshot(final String url)
	{
		if(url == null || sdkSession == null) return;
		
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs only while the debug socket is connected, even though the upload itself
				// goes over HTTP.
				if(waitUntilReady() == false) return;
				
				try
				{
					AdContext dataStore = sdkSession.getConfig();
					if(dataStore == null) return;
					
					HttpClient client = new HttpClient(ServerEndpoints.developMode);
					
					String serving_endpoint = URLDecoder.decode(url, "utf-8");
					serving_endpoint = ServerEndpoints.pointAtServer(serving_endpoint);
					
					JSONObject snapshot_json = DeviceInfo.buildRequestJson(context,
							deviceId,
							dataStore.getAppKey(),
							sdkSession.getAdRepository().getDailyStats(),
							sdkSession.getAdRepository().getCampaignStates(),
							sdkSession.getAdRepository().getFreqStates(),
							null,
							dataStore.getRequestStats(),
							sdkSession.getAdCounts(),
							dataStore.getCachedValue(".serving_cfg"),
							dataStore.getCachedValue(".ph_cfg"),
							getAdLists(),
							sdkSession.getAdRepository().getAdSourceJson());
					
					JSONObject req_body = new JSONObject();
					req_body.put("snapshot", snapshot_json);
					
					client.post(serving_endpoint,
							req_body,
							new HttpClient.JsonCallback()
					{
						@Override
						public void onSuccess(int statusCode, String response)
						{
						}
						
						@Override
						public void onFailure(int statusCode, String response,
								Exception ex)
						{
						}
					});
				}
				catch(Exception ex)
				{
					if(ServerEndpoints.developMode == true)
					{
						Logger.logException(ex);
					}
				}
			}
		});
	}
}

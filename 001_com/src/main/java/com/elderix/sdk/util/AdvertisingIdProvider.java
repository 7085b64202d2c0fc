/*
 * Reads the device advertising ID and limit-ad-tracking flag off the main thread. It prefers the
 * Play services client library, called by reflection, and otherwise binds to the advertising ID
 * service and talks to it over a raw binder. getAdvertisingInfo first checks Play services
 * availability. It then either reflects AdvertisingIdClient.getAdvertisingIdInfo and pulls the
 * fields out with getIdFromInfo and isLimitAdTrackingFromInfo, or calls fetchAdInfoFromService,
 * which waits on a ServiceConnector for the binder and issues two transactions through
 * AdvertisingIdStub. Results come back as an immutable AdInfo, or null when the client class is
 * missing or the reflected call returns null.
 */
package com.elderix.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdProvider {
  public AdInfo getAdvertisingInfo(Context context) {
    // Both paths block for a reply, and takeBinder waits for onServiceConnected, which Android
    // delivers on the main thread, so calling from there would deadlock.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Cannot be called from the main thread");
    }

    if(context == null)
      throw new IllegalStateException("The context can not null");

    AdInfo adInfo = null;

    try {
      String id = null;
      boolean limitTracking = false;
      // A false result here also covers devices without the library, and those fall through to the
      // direct service binding.
      if(isPlayServicesAvailable(context)) {
        Class clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Object advertisingInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);

        if(advertisingInfo != null) {
          id = getIdFromInfo(advertisingInfo, null);
          limitTracking = isLimitAdTrackingFromInfo(advertisingInfo, false);
        }

        // An AdInfo is built whenever the reflected call returned an object, even if getId failed
        // and the id is still null.
        adInfo = advertisingInfo != null ? new AdInfo(id, limitTracking) : null;
      }
      else {
        Logger.warn("The App can not use Goole Play Services library");
        adInfo = fetchAdInfoFromService(context);
      }
    }
    catch (ClassNotFoundException e) {
      // This catch must come before the generic Exception catch; the method then returns null
      // rather than failing.
      Logger.warn("Can not found Goole Play Services class : com.google.android.gms.ads.identifier.AdvertisingIdClient");
    }
    catch (Exception e) {
      // Other checked exceptions, such as reflection InvocationTargetException or the IOException
      // from the service path, are rethrown unchanged without being declared.
      throw sneakyThrow(e);
    }
    catch (Error e) {
      throw e;
    }
    return adInfo;
  }

  private boolean isPlayServicesAvailable(Context context) {
    try {
      Class clazz = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
      Method method = clazz.getMethod("isGooglePlayServicesAvailable", Context.class);
      Object result = method.invoke(null, context);
      // A null or nonzero result, or any reflection failure caught below, counts as unavailable; 0
      // is the success code.
      if (result != null && (Integer) result == 0) {
        return true;
      }
    }
    catch (Exception e) {
    }
    return false;
  }

  /** Talks to the advertising id service through its raw binder. */
  private static final class AdvertisingIdStub implements IInterface {
    private IBinder remoteBinder;

    public AdvertisingIdStub(IBinder binder) {
      remoteBinder = binder;
    }

    @Override
    public IBinder asBinder() {
      return remoteBinder;
    }

    /**
     * Transaction code 1 carries only the interface token, which the remote side checks.
     * readException rethrows any remote error before the string is read, and both parcels are
     * recycled even when the call fails.
     */
    public String getIdFromService() throws Exception {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      String id;
      try {
        data.writeInterfaceToken(ADVERTISING_ID_SERVICE_INTERFACE_TOKEN);
        remoteBinder.transact(1, data, reply, 0);
        reply.readException();
        id = reply.readString();
      }
      finally {
        reply.recycle();
        data.recycle();
      }
      return id;
    }

    /**
     * Transaction code 2 sends the hint as 1 or 0, and any nonzero int in the reply means tracking
     * is limited.
     */
    public boolean isLimitAdTrackingFromService(boolean defaultHint) throws Exception {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      boolean limitAdTracking;
      try {
        data.writeInterfaceToken(ADVERTISING_ID_SERVICE_INTERFACE_TOKEN);
        data.writeInt(defaultHint ? 1 : 0);
        remoteBinder.transact(2, data, reply, 0);
        reply.readException();
        limitAdTracking = 0 != reply.readInt();
      }
      finally {
        reply.recycle();
        data.recycle();
      }
      return limitAdTracking;
    }
  }

  /** A blocker/callback to get the play services ServiceConnection results */
  private static final class ServiceConnector implements ServiceConnection {
    /**
     * The capacity of one hands a single binder from the connection callback to the thread blocked
     * in takeBinder.
     */
    private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
    boolean connected = false;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      try {
        // put waits if a binder is already queued; an interrupt drops this binder silently.
        binderQueue.put(service);
      }
      catch (InterruptedException e) {
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public IBinder takeBinder() throws InterruptedException {
      // Each connector allows one take, because only one binder is handed over per binding; a
      // second call throws.
      if (connected) throw new IllegalStateException();
      connected = true;
      return binderQueue.take();
    }
  }

  private static AdInfo fetchAdInfoFromService(Context context) throws Exception {
    // getPackageInfo throws NameNotFoundException when the Play Store package is absent, so the
    // method aborts before binding.
    context.getPackageManager().getPackageInfo(GOOGLE_PLAY_STORE_PACKAGE, 0);
    ServiceConnector connection = new ServiceConnector();
    Intent intent = new Intent(ADVERTISING_ID_SERVICE_INTENT);
    intent.setPackage(GMS_PACKAGE_NAME);
    if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      try {
        AdvertisingIdStub stub = new AdvertisingIdStub(connection.takeBinder());
        // true is sent as the default hint for the limit-tracking transaction.
        return new AdInfo(stub.getIdFromService(), stub.isLimitAdTrackingFromService(true));
      }
      catch (Exception e) {
        throw e;
      }
      finally {
        // Unbinding in finally releases the connection whether the transactions succeed or throw.
        context.unbindService(connection);
      }
    }

    // Reached only when bindService returned false.
    throw new IOException("Google Play connection failed");
  }

  /**
   * Any reflection failure returns the passed-in fallback, which the caller sets to null.
   */
  private String getIdFromInfo(Object advertisingInfo, String id) {
    try {
      Method getId = advertisingInfo.getClass().getMethod("getId");
      id = (String) getId.invoke(advertisingInfo);
    }
    catch (Exception e) {
    }
    return id;
  }

  /**
   * A failed lookup or a null Boolean keeps the passed-in fallback.
   */
  private boolean isLimitAdTrackingFromInfo(Object advertisingInfo, boolean isLimitAdTrackingEnabled) {
    try {
      Method isLimitAdTrackingEnabledMethod = advertisingInfo.getClass().getMethod("isLimitAdTrackingEnabled");
      Boolean limitAdTracking = (Boolean) isLimitAdTrackingEnabledMethod.invoke(advertisingInfo);
      isLimitAdTrackingEnabled = (limitAdTracking != null) ? limitAdTracking.booleanValue()
          : isLimitAdTrackingEnabled;
    }
    catch (Exception e) {
    }

    return isLimitAdTrackingEnabled;
  }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the inferred type parameter is unchecked, so the throwable escapes without a
    // throws clause. The RuntimeException return type lets callers write throw sneakyThrow(e) to
    // satisfy flow analysis.
    throw (T) thrown;
  }

  public static class AdInfo {
    private final String id;
    private final boolean limitAdTracking;

    public AdInfo(String id, boolean limitAdTracking) {
      this.id = id;
      this.limitAdTracking = limitAdTracking;
    }

    public String getId() {
      return id;
    }

    public boolean isLimitAdTrackingEnabled() {
      return limitAdTracking;
    }
  }

  private static final String GOOGLE_PLAY_STORE_PACKAGE = "com.android.vending";
  private static final String GMS_PACKAGE_NAME = "com.google.android.gms";
  private static final String ADVERTISING_ID_SERVICE_INTERFACE_TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
  private static final String ADVERTISING_ID_SERVICE_INTENT = "com.google.android.gms.ads.identifier.service.START";
}

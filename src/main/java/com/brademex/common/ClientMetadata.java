/*
 * Builds the device, operator, network and app fields of a request from Android system services,
 * Build constants, settings and the host manifest, through a single instance bound to the
 * application context. getInstance(Context) must run once before the no-argument getInstance gives
 * anything but null. Most getters query the system afresh on each call; only gpId and adUUId are
 * stored. gpId is filled in from a background thread by GpsHelper.
 */
package com.brademex.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device, operator and app details that ad requests carry; one instance per process, on the
 * application context.
 */
public class ClientMetadata {
    /**
     * Null until the first getInstance(Context); both accessors lock on the class, so two threads
     * can't each make one.
     */
    private static ClientMetadata instance;

    private final Context context;
    /**
     * Volatile because GpsHelper writes it from its own thread while request code may read it from
     * another.
     */
    private volatile String gpId;
    /**
     * Stored only; this class offers no getter for it.
     */
    private volatile String adUUId;

    private ClientMetadata(Context context) {
        this.context = context;
    }

    public static synchronized ClientMetadata getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context counts; later contexts are ignored. The application
            // context is kept so no activity is held for the life of the process.
            instance = new ClientMetadata(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Null when getInstance(Context) has not yet been called.
     */
    public static synchronized ClientMetadata getInstance() {
        return instance;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The MCC and MNC as one string, e.g. "310260" for MCC 310 and MNC 260.
     */
    public String getNetworkOperator() {
        return getTelephonyManager().getNetworkOperator();
    }

    public String getIsoCountryCode() {
        return getTelephonyManager().getNetworkCountryIso();
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getGPId() {
        return gpId;
    }

    public void setGPId(String gpId) {
        this.gpId = gpId;
    }

    public void setAdUUId(String adUUId) {
        this.adUUId = adUUId;
    }

    public String getCustomerNo() {
        return getMetaData("BRADEMEX_CUSTOMER_NO");
    }

    public String getChannelNo() {
        return getMetaData("BRADEMEX_CHANNEL_NO");
    }

    public String getBrandNo() {
        return getMetaData("BRADEMEX_BRAND_NO");
    }

    // A <meta-data> value of the host app's manifest; a number there is read as a string too.
    private String getMetaData(String name) {
        try {
            // Without GET_META_DATA the returned ApplicationInfo carries no metaData bundle.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package always exists, so this branch is only there to satisfy the
            // checked exception.
            return null;
        }
    }

    public String getAppPackageName() {
        return context.getPackageName();
    }

    // The first non-loopback IPv4 address, null when there is none.
    public String getIPv4Address() {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, so on
            // a device with both Wi-Fi and cellular the chosen address depends on that order.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // A 4-byte raw address is IPv4 and a 16-byte one is IPv6, so this check skips
                    // IPv6 addresses.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }

    public String getActiveNetworkTypeString() {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Null when no network is active; otherwise a type name such as "WIFI" or "MOBILE".
        return networkInfo == null ? null : networkInfo.getTypeName();
    }

    public String getWebViewUserAgent() {
        return WebSettings.getDefaultUserAgent(context);
    }
}

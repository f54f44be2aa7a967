/*
 * Loads a weighted list of ad network entries from a server result object and picks one of them at
 * random in proportion to its weight. setConfigure reads the ad uuid, a single refresh time and
 * the entry list from the DroiObject, and stores the uuid in ClientMetadata. It turns each map
 * entry into an AdConfigure and adds it to a shared list. External-network entries also get custom
 * event fields, and are dropped when the app check fails. getConfigureRand then draws from that
 * list, and the whole object is Serializable so it can be cached per ad unit.
 */
package com.brademex.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.brademex.common.ClientMetadata;
import com.brademex.common.logging.BradeMexLog;
import com.brademex.common.util.DeviceUtils;
import com.droi.sdk.core.DroiObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BradeMexAdPercentage implements Serializable {
    /**
     * Entries stay in server order. setConfigure appends and never clears, so calling it twice on
     * one instance adds a second set of entries, and getConfigureRand draws from all of them.
     */
    private final ArrayList<AdConfigure> configures = new ArrayList<AdConfigure>();
    /**
     * BradeMexAdPercentageSource uses this file name, with the ad unit id as key, to save each
     * delivered instance and to reload one when retries run out.
     */
    public static final String ADZODIACADORDERING_CACHE_FILE_NAME = "_percentage.cache";

    /**
     * Returns false and adds nothing when aduuid, list or refreshtime is missing. The uuid is
     * written to ClientMetadata before the other two are checked. A list element that is not a Map
     * throws ClassCastException, and entries added before it stay in the list.
     */
    public boolean setConfigure(Context context, DroiObject droiObject) throws JSONException, ClassCastException {
        String uuid = BradeMexResultsUtils.extractStringBrademexResult(droiObject, "aduuid");
        if (uuid == null) {
            BradeMexLog.e("Unable to show ads because ad uuid could not be loaded from the BradeMex ad server.");
            return false;
        }

        ClientMetadata clientMetaData = ClientMetadata.getInstance(context);
        clientMetaData.setAdUUId(uuid);
        ArrayList jsonConfigures = BradeMexResultsUtils.extractArrayListBradeMexResult(droiObject, "list");
        // The one refresh time read here is given to every entry built below.
        Integer refreshTime = BradeMexResultsUtils.extractIntBrademexResult(droiObject, "refreshtime");

        if (jsonConfigures == null || refreshTime == null) {
            return false;
        }

        for (int i= 0; i < jsonConfigures.size(); i++) {
            if (!(jsonConfigures.get(i) instanceof Map)) {
                throw new ClassCastException("Invalid percentage info. in JSON response");
            }
            JSONObject json = new JSONObject((Map) jsonConfigures.get(i));
            String type = json.optString("networktype");
            // With org.json, optString gives an empty string for a missing key and optDouble gives
            // NaN for a missing percent.
            AdConfigure configure = new AdConfigure(type,
                    json.optString("network_id"),
                    json.optDouble("percent"), refreshTime);

            // Only a network type equal to "external", ignoring case, gets the custom event
            // fields; other entries keep them null.
            if (configure.isExternalNetwork()) {
                if (isFacebookAppAvailable(context, json) == false) {
                    continue;
                }

                configure.setAdInstanceContent(json.optString("ad-instance-content"));
                configure.setAdType(json.optString("adtype"));
                configure.setCustomEventClassData(json.optString("custom-event-class-data"));
                configure.setCustomEventClassName(json.optString("custom-event-class-name"));
                BradeMexLog.i("AdConfigure percentage: " + configure.getCustomEventClassName() + " "  +configure.getPercent());
            } else {
                BradeMexLog.i("AdConfigure percentage: " + configure.getNetworkType() + " "  +configure.getPercent());
            }
            configures.add(configure);
        }

        return true;
    }

    /**
     * Returns true unless the lower-cased custom event class name contains the marker string. In
     * that case the result is whether the matching app package is installed on the device.
     */
    private boolean isFacebookAppAvailable(Context context, JSONObject json) {
        final String FACEBOOK_CUSTOM_EVENT_CLASS_NAME = "facebook";
        String customEventClassName = json.optString("custom-event-class-name");
        customEventClassName = customEventClassName.toLowerCase();
        if (customEventClassName != null && customEventClassName.contains(FACEBOOK_CUSTOM_EVENT_CLASS_NAME)) {
            return DeviceUtils.appInstalledOrNot(context, "com.facebook.katana");
        }

        return true;
    }

    /**
     * Weighted draw. With weights 30 and 70 the sum is 100; a draw of 45 becomes 15 after the
     * first entry and -55 after the second, so the second is returned. An empty list returns null.
     * If all weights are 0, the draw is 0 and the first entry is returned. A NaN weight makes
     * every comparison false, so null is returned.
     */
    public AdConfigure getConfigureRand() {
        double weightSum = 0.0;
        for (int i = 0; i < configures.size(); i++) {
            weightSum += configures.get(i).getPercent();
        }

        double percentage = Math.random() * weightSum;
        for (int j = 0; j < configures.size(); ++j) {
            percentage -= configures.get(j).getPercent();
            if (percentage <= 0.0f) {
                return configures.get(j);
            }
        }
        return null;
    }

    /**
     * As a non-static inner class, each instance holds its enclosing BradeMexAdPercentage, which
     * is also Serializable.
     */
    public class AdConfigure implements Serializable {
        @NonNull
        private String networkId;
        @NonNull
        private Double percent;
        private Integer refreshTime;
        private String adInstanceContent;
        private String customEventClassData;
        private String customEventClassName;
        @NonNull
        private String networkType;
        private String adType;

        /**
         * The optional custom event fields start as null and are only filled by the
         * package-private setters during setConfigure.
         */
        AdConfigure(@NonNull String networkType, @NonNull String networkId, double percent, int refreshTime) {
            this.networkType = networkType;
            this.networkId = networkId;
            this.percent = percent;

            this.customEventClassName = null;
            this.customEventClassData = null;
            this.adInstanceContent = null;
            this.adType = null;

            this.refreshTime = refreshTime;
        }

        /**
         * Each setter returns this so calls can be chained.
         */
        AdConfigure setCustomEventClassName(String customEventClassName) {
            this.customEventClassName = customEventClassName;
            return this;
        }

        AdConfigure setCustomEventClassData(String customEventClassData) {
            this.customEventClassData = customEventClassData;
            return this;
        }

        AdConfigure setAdInstanceContent(String adInstanceContent) {
            this.adInstanceContent = adInstanceContent;
            return this;
        }

        AdConfigure setAdType(String adType) {
            this.adType = adType;
            return this;
        }
        @NonNull
        public Double getPercent() {
            return percent;
        }

        /**
         * setConfigure uses this test to decide whether the custom event fields are read and the
         * app check applies.
         */
        public boolean isExternalNetwork() {
            return networkType.equalsIgnoreCase("external");
        }

        public Integer getRefreshTime() {
            return refreshTime;
        }

        public String getAdInstanceContent() {
            return adInstanceContent;
        }

        @NonNull
        public String getNetworkId() {
            return networkId;
        }

        public String getAdType() {
            return adType;
        }

        public String getCustomEventClassData() {
            return customEventClassData;
        }

        public String getCustomEventClassName() {
            return customEventClassName;
        }

        @NonNull
        public String getNetworkType() {
            return networkType;
        }
    }
}

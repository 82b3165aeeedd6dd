/*
 * Receives AppsFlyer conversion callbacks and records the install's attribution in the
 * "Preference" shared preferences. Only the conversion-success callback has a body; the other
 * three ignore their input. A "Non-organic" af_status stores the media source and the campaign.
 * Any other status stores "organic" as the media source and leaves any earlier campaign value in
 * place.
 */
package app.payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerConversionListener;
import com.velmerex.softstarsdk.AnalyticsApplication;

import java.util.Map;
import java.util.Objects;

public final class AppsFlyerAttributionListener implements AppsFlyerConversionListener {
    public final AnalyticsApplication application;

    @Override
    public final void onAppOpenAttribution(Map<String, String> conversionData) {}

    @Override
    public final void onAttributionFailure(String error) {}

    @Override
    public final void onConversionDataFail(String error) {}

    @Override
    public final void onConversionDataSuccess(Map<String, Object> conversionData) {
        SharedPreferences sharedPreferences;
        // af_status must be present, because requireNonNull throws NullPointerException when it is
        // missing. The match is exact and case-sensitive, so "non-organic" falls to the organic
        // branch.
        if (Objects.requireNonNull(conversionData.get("af_status")).toString().contentEquals("Non-organic")) {
            // 缺少的欄位存成登入時讀取的預設值
            String mediaSource = Objects.toString(conversionData.get("media_source"), "null_source");
            String campaign = Objects.toString(conversionData.get("campaign"), "null_campaign");
            sharedPreferences = application.getSharedPreferences("Preference", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("mediasource", mediaSource).apply();
            sharedPreferences.edit().putString("campaign", campaign).apply();
            return;
        }
        sharedPreferences = application.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("mediasource", "organic").apply();
    }

    public AppsFlyerAttributionListener(AnalyticsApplication application) {
        super();
        this.application = application;
    }
}

/*
 * Catches a broadcast whose "referrer" extra holds a query string, parses it with parseQuery into
 * a key-to-value map, and copies only the five UTM keys it finds into the private "REF"
 * preferences file. Any failure along the way, such as missing extras or a null referrer, is
 * swallowed, so nothing is stored.
 */
package com.velmerex.softstarsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class CustomReceiver extends BroadcastReceiver {

    /**
     * Only these keys are copied into preferences; any other key in the referrer is parsed but
     * dropped, and a key missing from the referrer leaves its stored value untouched.
     */
    public final String[] utmParamNames = {
        "utm_campaign",
        "utm_source",
        "utm_medium",
        "utm_term",
        "utm_content",
    };

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        try {
            Map<String, String> referralData = parseQuery(extras.getString("referrer"));

            SharedPreferences preferences = context.getSharedPreferences("REF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            for (String name : utmParamNames) {
                String value = referralData.get(name);
                if (value != null) {
                    editor.putString(name, value);
                }
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so onReceive does not block on storage.
            editor.apply();
        }
        catch (Exception ignore) {
        }
    }

    @SneakyThrows
    public static LinkedHashMap parseQuery(String referrer)
    {
        LinkedHashMap kv = new LinkedHashMap();
        String[] pairs = referrer.split("&");
        // A string with an "&" or an "=" is treated as pairs: "utm_source=a&utm_medium=b%20c"
        // gives {utm_source=a, utm_medium=b c}. A pair without "=" has idx -1, so substring(0)
        // makes its value equal to its key. A repeated key keeps the last value, and the insertion
        // order of first appearance is kept.
        if (pairs.length > 1 || referrer.contains("=")) {
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                kv.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"),
                       URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        }
        else if (pairs.length == 1){
            // a single value without separators maps to itself
            kv.put(pairs[0], pairs[0]);
        }
        return kv;
    }
}

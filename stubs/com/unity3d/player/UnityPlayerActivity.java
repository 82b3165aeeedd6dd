package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.velmerex.softstarsdk.softstarCoreKit;

/**
 * Stand-in for the Unity game's activity (Unity is the host program and is not rebuilt here).
 * It does the game's part and no more: creates softstarCoreKit with "GameID_PayTag" (extra
 * "id", default "NAB_G"), sets the server id and character name, and runs the SDK calls that a
 * game script makes, by name.
 */
public class UnityPlayerActivity extends Activity {
    public softstarCoreKit sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("id");
        sdk = new softstarCoreKit(this, id != null ? id : "NAB_G");
        sdk.setServerID("1");
        sdk.setChaname("player");
    }

    /** One call of a game script: "sdk_login", or with its one argument "sdk_buy:item1". */
    public Object call(String call) throws Exception {
        String[] parts = call.split(":", 2);
        if (parts.length == 1) {
            return softstarCoreKit.class.getMethod(parts[0]).invoke(sdk);
        }
        return softstarCoreKit.class.getMethod(parts[0], String.class).invoke(sdk, parts[1]);
    }
}

/*
 * Relays SDK broadcasts to Unity. Each of seven softstarCoreKit actions maps to an SDKMessage for
 * the "VelmerexSDK" object, made of a fixed prefix and slash-separated extras. Payment,
 * purchase-check, version-check and currency results send the RESULT extra; login success sends
 * Guid and Token; login error sends desc; and logout sends LogOut. Actions that match none of
 * these are ignored.
 */
package app.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velmerex.softstarsdk.softstarCoreKit;
import com.unity3d.player.UnityPlayer;

public final class SdkEventReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without extras, or without the expected key, still sends a message, because
        // String.format prints null as "null", for example "LoginEventSuccess/null/null".
        Bundle extras = intent.getExtras();
        // The checks are separate ifs rather than else-if, so an action equal to several constants
        // would send one message per match.
        if (softstarCoreKit.sdkPaymentResultAction.equals(intent.getAction())) {
            UnityPlayer.UnitySendMessage(
                    "VelmerexSDK",
                    "SDKMessage",
                    String.format("PaymentEventResult/%s", extras != null ? extras.getString("RESULT") : null)
            );
        }

        if (softstarCoreKit.sdkCheckPurchasedAction.equals(intent.getAction())) {
            UnityPlayer.UnitySendMessage(
                    "VelmerexSDK",
                    "SDKMessage",
                    String.format("CheckpurchasedEventResult/%s", extras != null ? extras.getString("RESULT") : null)
            );
        }

        if (softstarCoreKit.sdkLoginSuccessAction.equals(intent.getAction())) {
            UnityPlayer.UnitySendMessage(
                    "VelmerexSDK",
                    "SDKMessage",
                    String.format("LoginEventSuccess/%s/%s", extras != null ? extras.getString("Guid") : null, extras != null ? extras.getString("Token") : null)
            );
        }

        if (softstarCoreKit.sdkLoginErrorAction.equals(intent.getAction())) {
            UnityPlayer.UnitySendMessage(
                    "VelmerexSDK",
                    "SDKMessage",
                    String.format("LoginEventError/%s", extras != null ? extras.getString("desc") : null)
            );
        }

        if (softstarCoreKit.sdkLogoutAction.equals(intent.getAction())) {
            UnityPlayer.UnitySendMessage(
                    "VelmerexSDK",
                    "SDKMessage",
                    String.format("LogoutEventResult/%s", extras != null ? extras.getString("LogOut") : null)
            );
        }

        if (softstarCoreKit.sdkVersionCheckAction.equals(intent.getAction())) {
            UnityPlayer.UnitySendMessage(
                    "VelmerexSDK",
                    "SDKMessage",
                    String.format("SDKVersionCheckEventResult/%s", extras != null ? extras.getString("RESULT") : null)
            );
        }

        if (softstarCoreKit.sdkPaymentCurrencyAction.equals(intent.getAction())) {
            // This action's message always uses the "PaymentCurrencyEventError/" prefix, whatever
            // RESULT holds.
            UnityPlayer.UnitySendMessage(
                    "VelmerexSDK",
                    "SDKMessage",
                    String.format("PaymentCurrencyEventError/%s", extras != null ? extras.getString("RESULT") : null)
            );
        }
    }
}

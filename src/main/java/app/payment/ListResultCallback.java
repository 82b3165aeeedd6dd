/*
 * Forwards a string result to the Unity "VelmerexSDK" object as an SDKMessage prefixed
 * "SDKServiceListEventResult/". The exception is ignored, and a null result is sent as "null".
 */
package app.payment;

import com.koushikdutta.async.future.FutureCallback;
import com.unity3d.player.UnityPlayer;

public final class ListResultCallback implements FutureCallback<String> {
    @Override
    public final void onCompleted(Exception e, String result) {
        UnityPlayer.UnitySendMessage("VelmerexSDK", "SDKMessage", String.format("SDKServiceListEventResult/%s", result));
    }
}

package com.velmerex.softstarsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.PicassoProvider;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the SDK as a device would for the game: process start, the game's activity, the screens it opens. */
public final class SdkRun {
    private SdkRun() {}

    /** Process start (permissions granted, the manifest's provider started), then the game's activity. */
    public static UnityPlayerActivity startGame(String id) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        UnityPlayer.messages.clear();
        Intent intent = new Intent(app, UnityPlayerActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
    }

    /** Waits for the next screen that {@code from} starts and opens it as the system would; null if none comes. */
    public static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        await(() -> {
            Intent intent;
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        }, 10000);
        if (started[0] == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run until {@code done} holds (network answers arrive there), for at most 20 s. */
    public static boolean await(BooleanSupplier done) {
        return await(done, 20000);
    }

    public static boolean await(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** A new guest account logged in past the policies and InstantLogin; returns the game's message. */
    public static String guestLogin(UnityPlayerActivity game) {
        game.getSharedPreferences("Preference", 0).edit().putBoolean("firstRun", false).apply();
        game.sdk.sdk_login();
        sdk_login login = (sdk_login) next(game);
        login.btnSdkLogin.performClick();
        ((InstantLogin) next(login)).loginButton.performClick();
        String message = awaitMessage("LoginEventSuccess/");
        UnityPlayer.messages.clear();
        return message;
    }

    /** Steam's sign-in page (the stand-in) signs the player in as {@code steamId}; returns where it sends the WebView back. */
    public static String steamSignIn(String page, String steamId) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page + "&steamid=" + steamId).openConnection();
            connection.setInstanceFollowRedirects(false);
            return connection.getHeaderField("Location");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A device without network: every connection to the backend is refused. */
    private static final SimpleMiddleware NO_NETWORK = new SimpleMiddleware() {
        @Override
        public Cancellable getSocket(GetSocketData data) {
            data.connectCallback.onConnectCompleted(new ConnectException("Connection refused"), null);
            return SimpleCancellable.COMPLETED;
        }
    };

    /** Takes the device off the network, or puts it back on. */
    public static void offline(boolean off) {
        AsyncHttpClient client = Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient();
        client.getMiddleware().remove(NO_NETWORK);
        if (off) {
            client.insertMiddleware(NO_NETWORK);
        }
    }

    /** Waits for a message to the game that starts with {@code prefix}, and returns it. */
    public static String awaitMessage(String prefix) {
        String[] found = new String[1];
        await(() -> {
            for (String message : UnityPlayer.messages) {
                if (message.startsWith(prefix)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The texts that a view tree shows, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}

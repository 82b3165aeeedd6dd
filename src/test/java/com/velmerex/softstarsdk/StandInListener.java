package com.velmerex.softstarsdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import standin.GameServer;

/**
 * Brings up the game's backend stand-in (stubs/standin) once, before the first test runs, and makes
 * one request to it then: the JDK's TLS classes initialise before Robolectric puts Conscrypt first.
 */
public class StandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws IOException {
        GameServer.start();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://auth.example/").openConnection();
        connection.getResponseCode();
        connection.disconnect();
    }
}

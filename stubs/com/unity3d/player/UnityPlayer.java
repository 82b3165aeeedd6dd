package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, the host program's class (Unity is not rebuilt here).
 * Holds the one call the SDK makes: each message is printed on one line and kept, so a run
 * shows what the game would receive.
 */
public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(message);
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}

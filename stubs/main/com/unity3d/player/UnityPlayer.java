// Stand-in for Unity's player class, which loads this library in a game: only what the library
// calls. UnitySendMessage prints the message instead of handing it to a game object.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}

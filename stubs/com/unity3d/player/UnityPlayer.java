package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine, which loads this plug-in and is not part of it. Only the call the
 * plug-in makes is here: each message is written to Android's log under the tag "UnityPlayer", so
 * that the example and the tests can read what reached the game.
 */
public class UnityPlayer {
	public static final String TAG = "UnityPlayer";

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}

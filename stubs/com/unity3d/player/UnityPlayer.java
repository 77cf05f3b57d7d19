// Stand-in for the Unity engine's UnityPlayer, not the engine: it holds the player's activity and
// records each message that the plug-in sends to Unity, so a caller can read what Unity would get.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
  public static Activity currentActivity;
  public static final List<String[]> messages = new ArrayList<String[]>();

  public static void UnitySendMessage(String obj, String method, String arg)
  {
    Log.d(UnityPlayer.class.getName(),String.format("%s.%s(%s)",obj,method,arg));
    // Only logged and recorded here; the real call delivers the message to the named Unity object.
    messages.add(new String[]{obj,method,arg});
  }
}

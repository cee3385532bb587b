/*
 * Declares a broadcast receiver with a public no-argument constructor whose onReceive ignores
 * every intent it gets.
 */
package com.mivorio.dev614087.app981877;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    public SoundboardIntentReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}

/*
 * Receives broadcasts but does nothing with them: onReceive has an empty body.
 */
package com.dravatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}

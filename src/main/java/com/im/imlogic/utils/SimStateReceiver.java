/*
 * BroadcastReceiver that passes each SIM state change to one listener as a single ready or
 * not-ready flag.
 */
package com.im.imlogic.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears android.intent.action.SIM_STATE_CHANGED and tells the listener whether a SIM is ready.
 */
public class SimStateReceiver extends BroadcastReceiver {

    public interface OnSimChangeListener {
        void simValid(boolean valid);
    }

    private OnSimChangeListener listener;

    public void setOnSimSwitchListener(OnSimChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            // Only an "ss" extra equal to "LOADED" counts as ready. Any other value or a missing
            // extra reports false, and with no listener set the broadcast is ignored.
            listener.simValid("LOADED".equals(intent.getStringExtra("ss")));
        }
    }
}

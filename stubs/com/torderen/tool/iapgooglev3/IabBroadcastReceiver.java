// Stand-in for the billing helper's purchases-updated receiver: the in-memory store sends none.
package com.torderen.tool.iapgooglev3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing to refresh: purchases change only through IabHelper's own calls.
    }
}

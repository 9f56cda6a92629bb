/*
 * Handles connectivity broadcasts that carry extras. When the active network is connected and
 * Globals.handler is set, it runs ad setup unless an earlier attempt succeeded, then posts a
 * message with what = 1 to that handler. On no connection, a null handler or any exception it
 * clears Globals.hasCreated, so the next connected broadcast tries ad setup again.
 */
package htmt.changedns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if(Globals.handler != null && ni!= null && ni.isConnectedOrConnecting()) {
                    if (!Globals.hasCreated){
                        // The flag stays false when setupads fails, so setup is retried on the
                        // next broadcast.
                        Globals.hasCreated=Globals.setupads();
                    }
                    // Sent on every connected broadcast, whether or not ads were already set up.
                    Message msgObj  = Globals.handler.obtainMessage();
                    msgObj.what = 1;
                    Globals.handler.sendMessage(msgObj);
                } else {
                    Globals.hasCreated=false;
                }
            }catch (Exception e) {
                Globals.hasCreated = false;
            }
        }
    }
}

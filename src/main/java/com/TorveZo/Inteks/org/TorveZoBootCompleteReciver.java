/*
 * Starts checkCacheRightsService and HibernateCheckService, each with a BootComplete extra,
 * whenever a broadcast reaches this receiver; the received intent's action is not checked.
 */
package com.TorveZo.Inteks.org;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TorveZoBootCompleteReciver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {



        Intent srv = new Intent(context, checkCacheRightsService.class);
        srv.putExtra("BootComplete", "BootComplete");;
        context.startService(srv);

        Intent srv2 = new Intent(context, HibernateCheckService.class);
        srv2.putExtra("BootComplete", "BootComplete");;
        context.startService(srv2);
    }
}

/*
 * Restarts HibernateCheckService with the DoHibernate extra when the screen-off broadcast arrives,
 * which schedules a hibernate run.
 */
package com.TorveZo.Inteks.org;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HibernateCheckReciver extends BroadcastReceiver {

       @Override
       public void onReceive(Context context, Intent intent) {
              Intent i = new Intent(context, HibernateCheckService.class);
              i.putExtra("DoHibernate", "DoHibernate");
              context.startService(i);
       }
}

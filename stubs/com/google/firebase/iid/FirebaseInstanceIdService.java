// Stand-in for Firebase instance IDs' service: it needs Google Play services on the device, which can't be had here.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onTokenRefresh() { }
}

/*
 * Receives token refresh callbacks from the messaging library and writes the new token to the log
 * under the FirebaseToken tag.
 */
package garvino.dailypic.backgroundService;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i("FirebaseToken", refreshedToken);
    }
}

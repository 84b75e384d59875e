/*
 * Stands in for the licence service of the premium key app (polis.app.callrecorder.pro, bound by
 * this class name): a plain stand-in that refuses every licence request, answering the request's
 * replyTo Messenger with REFUSED (a valid licence would be 777).
 */
package polis.app.callrecorder.pro.license;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class RemoteService extends Service {

    public static final int REFUSED = 0;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message request) {
            if (request.replyTo == null)
                return;
            try {
                request.replyTo.send(Message.obtain(null, REFUSED));
            } catch (RemoteException e) {
                Log.w("RemoteService", "Cannot answer: " + e);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}

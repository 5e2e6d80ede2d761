package com.norleto.fortconnect;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.MutableLiveData;

import com.norleto.fortconnect.dal.ConfigAccess;
import com.norleto.fortconnect.data.DecodedCode;
import com.norleto.fortconnect.data.FullCreds;
import com.norleto.fortconnect.data.ProbeConnectionPayload;
import com.norleto.fortconnect.extern.NativeTLSBridge;
import com.norleto.fortconnect.extern.data.TunnelIdentity;
import com.norleto.fortconnect.network.DomainResolver;

/**
 * Foreground service that owns the native bridge. Probes and tunnel activation run one at a time
 * on its own thread. Each start with full credentials stored brings the tunnel up with them.
 */
public class TunnelService extends Service {

    private static final String CHANNEL_ID = "tunnel";
    private static final int NOTIFICATION_ID = 1;
    private static final int LINK_TUNING = 0;

    private HandlerThread thread;
    private ServiceHandler handler;
    private TLSBridge bridge;

    public class TunnelBinder extends Binder {

        /**
         * The probe runs on the service thread; its progress and result arrive in the returned
         * data.
         */
        public MutableLiveData<ProbeConnectionPayload> startConnectionProbe(final DecodedCode decodedCode) {
            final MutableLiveData<ProbeConnectionPayload> store = new MutableLiveData<>();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new ProbeConnectionActioner(store, decodedCode, bridge).run();
                }
            });
            return store;
        }

        public void stopSelf() {
            TunnelService.this.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        handler = new ServiceHandler(thread.getLooper());
        bridge = new TLSBridge(NativeTLSBridge.getInstance());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(R.string.text_notification_channel))
                        .build());
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.text_notification_tunnel))
                .build();
        startForeground(NOTIFICATION_ID, notification);

        final FullCreds creds = ConfigAccess.retrieveFullCreds(this);
        if (creds != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String ip = new DomainResolver().convertDomainToHost(creds.probeInfo.endpoint);
                    // An unresolvable endpoint leaves the tunnel down until the next start.
                    if (ip == null) {
                        return;
                    }
                    TunnelIdentity identity = new TunnelIdentity(creds.x509PEM, creds.keyPEM, creds.CAPEM);
                    bridge.activateTunnel(identity, ip, creds.probeInfo.port, creds.probeInfo.tlsExchangeCode, LINK_TUNING, getDir("identity", MODE_PRIVATE));
                }
            });
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new TunnelBinder();
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }
}

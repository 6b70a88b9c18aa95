package com.bralarel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bralarel.android.core.BralaRelConfig;
import com.bralarel.android.core.RuntimeNotificationUpdates;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the mesh runtime as a foreground VPN service. The runtime is started and stopped on one
 * worker thread, and its log lines become the notification text. While it runs, a change of the
 * physical network restarts it with fresh endpoint candidates.
 */
public final class BralaRelVpnService extends VpnService {
    private static final String ACTION_START = "com.bralarel.android.action.START";
    private static final String ACTION_STOP = "com.bralarel.android.action.STOP";
    private static final String CHANNEL_ID = "bralarel_vpn";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set once a start was handed to the system and cleared by every stop, so the activity can
     * tell whether a VPN is requested.
     */
    private static volatile boolean startRequested;

    private final GoMobileRuntimeBridge bridge = new GoMobileRuntimeBridge();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Handler mainHandler;
    private NotificationManager notificationManager;
    private RuntimeNotificationUpdates notificationUpdates;
    private PhysicalNetworkMonitor networkMonitor;

    static boolean isStartRequested() {
        return startRequested;
    }

    /**
     * Throws what startForegroundService throws, for example when the app may not start a
     * foreground service now; the start then counts as not requested.
     */
    static void requestStart(Context context) {
        Intent intent = new Intent(context, BralaRelVpnService.class).setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        startRequested = true;
    }

    static void requestStop(Context context) {
        startRequested = false;
        context.startService(new Intent(context, BralaRelVpnService.class).setAction(ACTION_STOP));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        notificationManager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notification_channel_description));
            notificationManager.createNotificationChannel(channel);
        }
        notificationUpdates = new RuntimeNotificationUpdates(
                new RuntimeNotificationUpdates.Scheduler() {
                    @Override
                    public boolean postDelayed(Runnable runnable, long delayMilliseconds) {
                        return mainHandler.postDelayed(runnable, delayMilliseconds);
                    }

                    @Override
                    public void removeCallbacks(Runnable runnable) {
                        mainHandler.removeCallbacks(runnable);
                    }
                },
                text -> notificationManager.notify(NOTIFICATION_ID, notification(text)));
    }

    /**
     * Any intent but a stop starts the VPN, including the system's own for an always-on VPN.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopVpn();
            return START_NOT_STICKY;
        }
        startRequested = true;
        String text = getString(R.string.status_service_start_requested);
        startForeground(NOTIFICATION_ID, notification(text));
        worker.execute(() -> {
            // Skipped when a stop came first, or when a runtime already runs.
            if (!startRequested || bridge.running()) {
                return;
            }
            try {
                notificationUpdates.reset(text);
                startRuntime(notificationUpdates.beginRuntime());
                mainHandler.post(this::startNetworkMonitor);
            } catch (Exception | LinkageError error) {
                mainHandler.post(() -> failStart(error));
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        stopVpn();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * The settings and endpoint candidates are read afresh on every start, so a restart advertises
     * the current physical addresses.
     */
    private void startRuntime(RuntimeNotificationUpdates.Session session) throws Exception {
        BralaRelConfig config = new ConfigStore(this).load();
        String configPath = getFilesDir().getAbsolutePath() + "/client.json";
        String candidates = AndroidEndpointCandidates.localIpv4Csv(
                BralaRelConfig.DEFAULT_LISTEN_PORT, config.route());
        bridge.start(
                config.runtimeOptionsJson(configPath, candidates),
                getFilesDir().getAbsolutePath(),
                new AndroidTunProvider(this),
                session::onLog);
    }

    private void startNetworkMonitor() {
        if (!startRequested || networkMonitor != null) {
            return;
        }
        networkMonitor = new PhysicalNetworkMonitor(this, mainHandler, this::restartRuntime);
        networkMonitor.start();
    }

    /**
     * Returns false when the runtime could not be started again, so the monitor retries the
     * change.
     */
    private boolean restartRuntime(String reason) {
        if (!startRequested) {
            return true;
        }
        bridge.close();
        try {
            startRuntime(notificationUpdates.beginRuntime());
            return true;
        } catch (Exception | LinkageError error) {
            return false;
        }
    }

    private void failStart(Throwable error) {
        String message = error.getMessage() == null || error.getMessage().trim().isEmpty()
                ? error.getClass().getSimpleName()
                : error.getMessage();
        stopVpn();
        // Posted after the foreground notification is removed, so it stays once the service is gone.
        notificationManager.notify(NOTIFICATION_ID,
                notification(getString(R.string.status_vpn_start_failed, message)));
    }

    /**
     * The runtime is asked to end at once and torn down on the worker, after any start queued
     * before it.
     */
    private void stopVpn() {
        startRequested = false;
        if (networkMonitor != null) {
            networkMonitor.close();
            networkMonitor = null;
        }
        if (notificationUpdates != null) {
            notificationUpdates.reset(null);
        }
        bridge.requestStop();
        if (!worker.isShutdown()) {
            worker.execute(bridge::close);
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification notification(String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.ic_bralarel_stat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .build();
    }
}

package net.brarerio.ghostworld.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.utils.download.Downloader;

/**
 * Connectivity changes (App registers it for CONNECTIVITY_ACTION) and the current network type.
 */
public class NetworkMonitor extends BroadcastReceiver {

    private final Context mContext;

    public NetworkMonitor(Context context) {
        mContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /**
     * -1 when not connected, 0 mobile, 1 Wi-Fi, otherwise the ConnectivityManager type.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return -1;
        return info.getType();
    }

    /**
     * A download that failed for want of network waits in the queue: when Wi-Fi comes back, the
     * queue of the logged-in account resumes. On mobile data it waits for the user, who is asked
     * first (HomeActivity.checkDownloads).
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AccountTab.sAccountId != Constants.DEFAULT_ACCOUNT_ID
                && getNetworkType(mContext) == ConnectivityManager.TYPE_WIFI
                && Downloader.getDownloadingCount() == 0) {
            Downloader.startDownload();
        }
    }
}

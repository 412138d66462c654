/*
 * Application subclass that builds the process-wide state at startup. It stores the app and a
 * main-thread Handler in static fields. It initializes crash reporting and the Network layer,
 * installs the re-login intent and the toaster that ErrorHandler uses, configures the image
 * loader, binds PlayerService and registers a connectivity receiver. Other code reads these
 * statics directly, so they are only valid after onCreate has run. mService stays null until the
 * bind callback arrives, and is null again after a disconnect.
 */
package net.brarerio.ghostworld;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;

import com.norroro.network.volley.ErrorHandler;
import com.norroro.network.volley.Network;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.bugly.crashreport.CrashReport;

import net.brarerio.ghostworld.player.PlayerService;
import net.brarerio.ghostworld.utils.AvatarProcessor;
import net.brarerio.ghostworld.utils.ImageDownloader;
import net.brarerio.ghostworld.utils.NetworkMonitor;
import net.brarerio.ghostworld.utils.Utils;

public class App extends Application implements ServiceConnection {

    public static Handler sHandler;

    /**
     * Returns sApp typed as a Context; it is null before onCreate.
     */
    public static android.content.Context getInstance() {
        return sApp;
    }

    public static App sApp;
    public static DisplayImageOptions sAvatarOptions;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        // onCreate runs on the main thread, so this Handler posts work to the main looper.
        sHandler = new Handler();
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        Network.init(this);
        // Started by the network layer when login authorization fails
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TASK only works together with NEW_TASK; it drops the whole existing back stack so
        // the user lands on HomeActivity alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("reason", 1);
        Network.sDefaultIntent = intent;
        // Routes ErrorHandler messages through Utils.toast instead of a raw Toast.
        ErrorHandler.sToaster = new ErrorHandler.Toaster() {
            @Override
            public void toast(String message) {
                Utils.toast(App.sApp, message);
            }
        };
        initImageLoader();
        startService();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new NetworkMonitor(this), filter);
    }

    private void initImageLoader() {
        // getDimension returns pixels as a float; the cast truncates, so 96.7 becomes 96.
        int def_size = (int) getResources().getDimension(R.dimen.def_avatar_size);
        // Avatar options: one placeholder for loading, empty URI and failure, and each decoded
        // bitmap goes through AvatarProcessor before it is cached in memory.
        sAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .preProcessor(new AvatarProcessor(def_size))
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Generic options, installed below as the loader default, so any display call without
        // options gets default_img placeholders.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img)
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The memory cache holds at most one size per image, up to 1080x1080; 150 * 1024 * 1024
        // gives a 157286400-byte memory cache and the disk cache is 400 MB.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(1080, 1080)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(150 * 1024 * 1024)
                .discCacheSize(400 * 1024 * 1024)
                .defaultDisplayImageOptions(imageOptions)
                .imageDownloader(new ImageDownloader(this))
                .build();
        // Must run before any ImageLoader display call, because Universal Image Loader refuses to
        // work uninitialized.
        ImageLoader.getInstance().init(configuration);
    }

    public PlayerService mService;

    private void startService() {
        Intent intent = new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE creates the service if needed; binding is asynchronous, so mService is
        // set later in onServiceConnected.
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Checks the component so only PlayerService's binder is cast to LocalBinder.
        if (PlayerService.class.getName().equals(name.getClassName())) {
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mService = binder.getService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the connection is lost; the binding remains, so onServiceConnected may set
        // mService again.
        mService = null;
    }
}

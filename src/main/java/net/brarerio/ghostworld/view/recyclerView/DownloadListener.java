/*
 * Receives download broadcasts, writes their state into the matching Audio entry held by the
 * adapter, then asks the adapter to refresh that entry. It must be registered with INTENT_FILTER
 * for both actions to arrive. Broadcasts for ids the adapter does not return are ignored.
 */
package net.brarerio.ghostworld.view.recyclerView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.brarerio.ghostworld.data.Audio;

public class DownloadListener extends BroadcastReceiver {
    public static final IntentFilter INTENT_FILTER = new IntentFilter();
    static {
        INTENT_FILTER.addAction("net.brarerio.ghostworld.download.ACTION_CHANGE");
        INTENT_FILTER.addAction("net.brarerio.ghostworld.download.ACTION_UPDATE");
    }
    protected AudioRvAdapter mAdapter;

    public DownloadListener(AudioRvAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("net.brarerio.ghostworld.download.ACTION_CHANGE".equals(action)) {
            int aid = intent.getIntExtra("audio",-1);
            // Change broadcasts carry only the id, so the audio's state comes from
            // syncDownloadInfo, not from extras.
            Audio audio =  mAdapter.getAudioById(aid);
            if (audio != null) {
                audio.syncDownloadInfo();
                mAdapter.updateAudioById(aid);
            }
        } else if ("net.brarerio.ghostworld.download.ACTION_UPDATE".equals(action)) {
            int aid = intent.getIntExtra("audio", -1);
            // Progress and size default to 0 when absent, so an update missing them resets both
            // fields to 0.
            int progress = intent.getIntExtra("progress", 0);
            int size = intent.getIntExtra("size", 0);
            Audio audio = mAdapter.getAudioById(aid);
            if (audio != null) {
                audio.download = progress;
                if (audio.size != size) {
                    audio.size = size;
                }
                mAdapter.updateAudioById(aid);
            }
        }
    }
}

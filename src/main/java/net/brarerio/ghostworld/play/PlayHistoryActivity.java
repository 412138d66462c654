/*
 * Lists up to 20 audios the current account played most recently, newest first, and on a tap hands
 * a play queue to the PlayerService before opening PlayerActivity. onCreate fills the adapter
 * directly from a join of the audio and play_history tables. A tap looks up the play_list column
 * stored with that audio's history row, and the comma-separated audio ids there become the
 * service's queue; otherwise the audio's album is used. The activity finishes after each row tap,
 * and also when the service is not available.
 */
package net.brarerio.ghostworld.play;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.BaseActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Album;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.player.PlayerService;
import net.brarerio.ghostworld.view.recyclerView.AudioRvAdapter;
import net.brarerio.ghostworld.view.recyclerView.AudioViewHolder;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;

public class PlayHistoryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the history rows in query order; onClick reorders and reads this same list.
     */
    private Adapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_history);

        findViewById(R.id.iv_button_left).setOnClickListener(this);

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv.addItemDecoration(new DividerDecor());

        mAdapter = new Adapter(rv);
        mAdapter.setClickListener(this);
        rv.setAdapter(mAdapter);
        rv.addOnScrollListener(new ScrollListener());
        mAdapter.setClickListener(this);

        SQLiteDatabase db = DbHelper.getDb(this);
        // The where clause on play_history.account_id keeps only audio rows that have a history
        // row for AccountTab.sAccountId, so audio never played by that account is left out;
        // played_at desc puts the latest play first and limit 20 caps the list.
        Cursor c = db.rawQuery("select audio.* from audio left join " +
                "play_history on audio.id = play_history.audio_id where play_history.account_id=? " +
                "order by played_at desc limit 20", new String[] {String.valueOf(AccountTab.sAccountId)});
        // Each row becomes an Audio through its cursor constructor; the adapter is notified once,
        // after the cursor is closed, instead of once per row.
        while (c.moveToNext()) {
            Audio audio = new Audio(c);
            mAdapter.addAudio(audio);
        }
        c.close();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_button_left:
                finish();
                break;

            case R.id.ll_content: {
                PlayerService service = App.sApp.mService;
                // Without a service there is nothing to hand the queue to, so the screen just
                // closes.
                if (service == null) {
                    finish();
                    break;
                }
                Audio audio = (Audio) v.getTag();
                ArrayList<Audio> list = mAdapter.getAudioList();
                int index = list.indexOf(audio);
                // Index 0 is already on top and -1 means the tagged audio is not in the list, so
                // only a later row moves; e.g. tapping the third of [A,B,C] gives [C,A,B] and
                // notifyItemMoved(2, 0).
                if (index > 0) {
                    list.remove(audio);
                    list.add(0, audio);
                    mAdapter.notifyItemMoved(index, 0);
                }

                Intent intent = new Intent(this, PlayerActivity.class);
                // PlayerActivity receives only the audio id, not the Audio object.
                intent.putExtra("audio", audio.id);

                // An empty list is returned when no history row matches or its play_list column is
                // null; the audio's album is played then.
                list = getPlayListHistory(audio.id);
                if (list.isEmpty()) {
                    service.setPlayingAlbum(audio.albumId);
                } else {
                    service.setPlayingAlbum(list);
                }

                // The queue is already set on the service when PlayerActivity starts.
                startActivity(intent);
                finish();
                break;
            }
        }
    }

    /**
     * Builds the saved queue for one audio from the first play_history row matching audioId and
     * the current account; the result keeps the order of the stored ids.
     */
    private ArrayList<Audio> getPlayListHistory(int audioId) {
        SQLiteDatabase db = DbHelper.getDb(this);
        Cursor c = db.query("play_history", new String[] {"play_list"},
                "audio_id=? and account_id=?", new String[] {
                        String.valueOf(audioId), String.valueOf(AccountTab.sAccountId) },
                null, null, null);

        ArrayList<Audio> list = new ArrayList<>();
        if (c.moveToNext()) {
            String str = c.getString(0);
            if (str == null) {
                c.close();
                return list;
            }

            // play_list holds audio ids joined by commas; Integer.parseInt throws
            // NumberFormatException on any piece that is not a plain integer, such as an empty
            // piece between two commas.
            String[] arr = str.split(",");
            // Caches each Album by id so audios sharing an album read it only once; with ids 5,7,9
            // where 5 and 7 belong to album 3, album 3 is read once and set on both.
            SparseArray<Album> albumMap = new SparseArray<>();
            for (String s : arr) {
                int id = Integer.parseInt(s);
                Audio audio = Audio.readLocal(id);
                // Ids that readLocal cannot resolve are skipped, so the list can be shorter than
                // the stored ids, or empty.
                if (audio != null) {
                    Album album = albumMap.get(audio.albumId);
                    if (album == null) {
                        album = Album.readLocal(audio.albumId);
                        albumMap.put(audio.albumId, album);
                    }
                    audio.album = album;
                    list.add(audio);
                }
            }
        }
        c.close();
        return list;
    }

    class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Logs the adapter position of the last child currently laid out by the RecyclerView
            // on every scroll event.
            View v = recyclerView.getChildAt(recyclerView.getChildCount() - 1);

            Log.d("SL", String.valueOf(recyclerView.getChildAdapterPosition(v)));
        }
    }

    /**
     * Reuses the shared audio row binding but hides both download views, so history rows show no
     * download controls.
     */
    class Adapter extends AudioRvAdapter {
        public Adapter(RecyclerView rv) {
            super(rv);
        }

        @Override
        protected void bindDownload(Audio item, AudioViewHolder holder) {
            holder.mDownloadView.setVisibility(View.INVISIBLE);
            holder.mDownloadProgressView.setVisibility(View.INVISIBLE);
        }
    }
}

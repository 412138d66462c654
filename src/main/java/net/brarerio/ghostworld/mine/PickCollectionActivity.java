/*
 * Lets the user add the audios in the static sAudios list to one of the current account's
 * collections, stored as rows of the "collection" table that hold a name, an audio_id and an
 * account_id. onCreate loads one entry per distinct name with its audio count, and tapping an
 * entry inserts one row per audio under that name in one transaction, then closes the screen. The
 * new-collection dialog inserts a row with only name and account_id and appends it to the same
 * in-memory list that both duplicate-name checks read. Callers must set sAudios before starting
 * the activity, and it is cleared once the activity finishes.
 */
package net.brarerio.ghostworld.mine;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.brarerio.ghostworld.BaseActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.data.Collection;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.utils.Utils;

/**
 * 选择听单, 把选中的声音加入其中
 */
public class PickCollectionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    /**
     * Static so the caller can hand the list over before starting the activity; onCreate reads it
     * for the title and onItemClick for the inserts.
     */
    public static ArrayList<Audio> sAudios;// 待加入听单的声音
    /**
     * Kept so the dialog handlers and addList can read and extend the loaded list after onCreate
     * returns.
     */
    private Adapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_collection);
        // A null list shows as zero selected, "共选择0个声音", instead of failing on size().
        int count = sAudios == null ? 0 : sAudios.size();
        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(String.format("共选择%d个声音", count));

        Adapter adapter = new Adapter();
        ListView lv = (ListView) findViewById(R.id.lv);
        lv.setOnItemClickListener(this);
        TextView head = (TextView) getLayoutInflater().inflate(R.layout.item_tip_head, lv, false);
        head.setText("请选择需要加入的听单");
        // Passing false for isSelectable keeps the hint row from being clickable, but it still
        // shifts every list position by one, which onItemClick has to allow for.
        lv.addHeaderView(head, null, false);
        lv.setAdapter(adapter);
        mAdapter = adapter;

        SQLiteDatabase db = DbHelper.getDb(this);
        // Grouping by name gives one row per collection, and count(audio_id) skips NULLs, so the
        // name-only row from addList is not counted: a name with that row plus three audio rows
        // shows 3.
        Cursor c = db.query("collection", new String[]{"name", "count(audio_id)"},
                "account_id = ?", new String[]{String.valueOf(AccountTab.sAccountId)}, "name", null, null);
        while(c.moveToNext()){
            adapter.mList.add(new Collection(c));
        }
        c.close();
        findViewById(R.id.iv_button_left).setOnClickListener(this);
        findViewById(R.id.tv_new).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // kept while the screen is only rebuilt (e.g. rotation)
        if (isFinishing()) {
            sAudios = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_button_left:
                this.finish();
                break;
            case R.id.tv_new:
                promptNewList();
                break;
        }
    }

    private void promptNewList() {
        final Dialog d = new Dialog(this);
        // requestFeature has to come before setContentView, because the framework refuses feature
        // requests once content is set; the visible input state opens the keyboard along with the
        // dialog.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // A stray tap outside the dialog does not dismiss it and lose the typed name.
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.dialog_input_collection);
        d.show();
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.tv_ok:
                        EditText et = (EditText) d.findViewById(R.id.et_name);
                        // Only a zero-length name is refused here; the editor-action path below
                        // repeats the same checks, so both ways of confirming follow one rule.
                        if(TextUtils.isEmpty(et.getText())){
                            Utils.toast(PickCollectionActivity.this, "名称不能为空");
                        }else{
                            // an existing name is refused, as on the keyboard's done action below
                            for(Collection c : mAdapter.mList){
                                // Names are compared exactly with equals, so "Rock" and "rock"
                                // count as two different collections.
                                if(c.name.equals(et.getText().toString())){
                                    Utils.toast(PickCollectionActivity.this, "听单已存在");
                                    // Returning without dismissing keeps the dialog open so the
                                    // name can be edited.
                                    return;
                                }
                            }
                            addList(et.getText().toString());
                            d.dismiss();
                        }
                        break;
                    case R.id.tv_cancel:
                        d.dismiss();
                        break;
                }
            }
        };
        d.findViewById(R.id.tv_ok).setOnClickListener(l);
        d.findViewById(R.id.tv_cancel).setOnClickListener(l);
        EditText et = (EditText) d.findViewById(R.id.et_name);
        // Handles any editor action id, not just done, and returns true every time so the event
        // counts as handled; a refused name leaves the dialog open.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(TextUtils.isEmpty(v.getText())){
                    Utils.toast(PickCollectionActivity.this, "名称不能为空");
                }else{
                    String name = v.getText().toString();
                    for(Collection c : mAdapter.mList){
                        if(c.name.equals(name)){
                            Utils.toast(PickCollectionActivity.this, "听单已存在");
                            return true;
                        }
                    }
                    addList(name);
                    d.dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Writes a row with no audio_id so the name exists in the table and appears in onCreate's
     * grouped query the next time the screen opens; the in-memory entry is appended here rather
     * than reloaded from the database.
     */
    private void addList(String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("account_id", AccountTab.sAccountId);
        SQLiteDatabase db = DbHelper.getDb(this);
        db.insert("collection", null, cv);
        Collection c = new Collection();
        c.name = name;
        mAdapter.mList.add(c);
        // Makes the ListView redraw with the new entry at the end.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition goes through the ListView's wrapping adapter, which accounts for the
        // header: position 1 gives mList.get(0), whereas mAdapter.getItem(1) would return the
        // second collection.
        Collection c = (Collection) parent.getItemAtPosition(position);
        SQLiteDatabase db = DbHelper.getDb(this);
        db.beginTransaction();
        // One ContentValues is reused: name stays fixed while audio_id and account_id are
        // overwritten for each audio, so each insert writes one name, audio and account row.
        ContentValues cv = new ContentValues();
        cv.put("name", c.name);
        for(Audio audio : sAudios){
            cv.put("audio_id", audio.id);
            cv.put("account_id", AccountTab.sAccountId);
            try{
                db.insert("collection", null, cv);
            }catch(SQLiteConstraintException e){// do not throw user exception
                // The failing name and audio id are logged and the loop moves on to the next
                // audio.
                Log.e("PickCollection", String.format("add constraint %s %d", c.name, audio.id));
            }
        }
        // Marking success before endTransaction commits all the inserts together; without it,
        // endTransaction rolls them all back.
        db.setTransactionSuccessful();
        db.endTransaction();
        // Finishing here also clears sAudios through onDestroy.
        this.finish();
    }

    /**
     * Serves mList in load order; getItemId returns the plain position, so ids are not stable
     * across changes.
     */
    class Adapter extends BaseAdapter{
        ArrayList<Collection> mList = new ArrayList<>();

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The forward arrow is hidden only when a row is first inflated; recycled rows come
            // from this adapter and are already hidden.
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false);
                convertView.findViewById(R.id.iv_forward).setVisibility(View.GONE);
            }
            Collection c = mList.get(position);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
            tv.setText(c.name);
            tv = (TextView) convertView.findViewById(R.id.tv_description);
            // Shows the collection's audio count, so 5 becomes "5个声音".
            tv.setText(c.count + "个声音");
            return convertView;
        }
    }
}

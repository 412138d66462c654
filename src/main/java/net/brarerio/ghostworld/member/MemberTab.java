/*
 * Shows the members-only section of the home screen, and sends users without the "premium" flag in
 * the system preferences to MemberManifestTab instead. On its first premium show it inflates a
 * layout with three header tabs. Each header tab controls one list or grid, and that view's
 * adapter is filled from a network request the first time it is opened. Taps on items fetch album
 * or group data, and the results are pushed as Detail or Group tabs with this tab as their parent.
 * The waiting indicator is switched on before each request and off in its callback, whatever the
 * outcome.
 */
package net.brarerio.ghostworld.member;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;

import java.util.ArrayList;
import java.util.Map;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.home.Detail;
import net.brarerio.ghostworld.home.Group;
import net.brarerio.ghostworld.play.PlayHistoryActivity;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.view.GroupAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves as the click listener for the three header tabs, the shared left title
 * button and all three item views, dispatching on the view id.
 */
public class MemberTab implements View.OnClickListener, Tab, AdapterView.OnItemClickListener {
    private HomeActivity mActivity;
    private View mContent;
    private ListView mListView1, mListView2;
    private GridView mGridView3;
    private LastestAdapter mLastestAdapter;
    private CategoryAdapter mCategoryAdapter;
    private GroupAdapter mAllAdapter;
    /**
     * Resolved once on first build and applied as the title color of every Detail and Group tab
     * opened from here.
     */
    private int mColorYellow;
    private LinearLayout mTab1, mTab2, mTab3;
    /**
     * The header currently highlighted; onClick ignores taps on it, so re-tapping the open tab
     * reloads nothing.
     */
    private LinearLayout mActiveTab;
    /**
     * The one list or grid currently made visible by setTab(int); switching hides it before
     * showing the next.
     */
    private View mCurrentView;

    /**
     * Runs each time the tab is shown; the view tree and adapters survive between shows because
     * they are built only while mContent is null.
     */
    @Override
    public void onShow(HomeActivity activity) {
        SharedPreferences sp = Utils.getSystemSp(activity);
        // Checked on every show, so a flag that becomes false later still redirects, even after
        // the content was built.
        if (!sp.getBoolean("premium", false)) {
            activity.setTab(new MemberManifestTab());
        } else {
            if (mContent == null) {
                mActivity = activity;
                mColorYellow = activity.getResources().getColor(R.color.yellow);
                LayoutInflater inflater = activity.getLayoutInflater();
                mContent = inflater.inflate(R.layout.tab_member, activity.getContainerView(), false);

                mTab1 = (LinearLayout) mContent.findViewById(R.id.ll_tab1);
                mTab2 = (LinearLayout) mContent.findViewById(R.id.ll_tab2);
                mTab3 = (LinearLayout) mContent.findViewById(R.id.ll_tab3);

                mTab1.setOnClickListener(this);
                mTab2.setOnClickListener(this);
                mTab3.setOnClickListener(this);

                mListView1 = (ListView) mContent.findViewById(R.id.lv1);
                mListView1.setOnItemClickListener(this);
                mListView2 = (ListView) mContent.findViewById(R.id.lv2);
                mListView2.setOnItemClickListener(this);
                mGridView3 = (GridView) mContent.findViewById(R.id.gv);
                mGridView3.setOnItemClickListener(this);

                // Recorded before the first header click so the first switch can deselect tab 1.
                mActiveTab = mTab1;
                setTab(mTab1, true);

                // Preset to the first list so setTab(0) finds no change and leaves the initial
                // visibilities as the layout defines them.
                mCurrentView = mListView1;
                setTab(0);
            }
            // Title buttons are reconfigured on every show because other tabs share them and
            // onHide detaches the left listener.
            activity.setPage(mContent, getTitle(), null);
            activity.getLeftButton().setImageResource(R.drawable.button_history);
            activity.getLeftButton().setVisibility(View.VISIBLE);
            // The history button reaches onClick and is matched by its id iv_button_left.
            activity.getLeftButton().setOnClickListener(this);
            activity.getRightButton().setVisibility(View.GONE);
        }
    }

    /**
     * Resets the title color to 0 and detaches the left listener, so taps on the shared button
     * stop reaching this tab while another tab is showing.
     */
    @Override
    public void onHide(HomeActivity activity) {
        activity.setTitleColor(0);
        activity.getLeftButton().setOnClickListener(null);
    }

    @Override
    public Tab getParent() {
        return null;
    }

    @Override
    public String getTitle() {
        return "会员";
    }

    /**
     * For a header tap, the new header is highlighted before the old one is cleared, then recorded
     * and its content shown. The two never coincide here because taps on mActiveTab are filtered
     * out.
     */
    @Override
    public void onClick(View v) {
        if (v != mActiveTab) {
            switch (v.getId()) {
            case R.id.iv_button_left:
                Intent intent = new Intent(mActivity, PlayHistoryActivity.class);
                mActivity.startActivity(intent);
                break;
            case R.id.ll_tab1:
                setTab(mTab1, true);
                setTab(mActiveTab, false);
                mActiveTab = mTab1;
                setTab(0);
                break;
            case R.id.ll_tab2:
                setTab(mTab2, true);
                setTab(mActiveTab, false);
                mActiveTab = mTab2;
                setTab(1);
                break;
            case R.id.ll_tab3:
                setTab(mTab3, true);
                setTab(mActiveTab, false);
                mActiveTab = mTab3;
                setTab(2);
                break;
            }
        }
    }

    /**
     * Expects child 0 of the header to be the icon and child 1 the selection marker. Deselecting
     * uses INVISIBLE rather than GONE, so the marker keeps its space and the header does not
     * shift.
     */
    private void setTab(LinearLayout ll, boolean select) {
        View ivIcon = ll.getChildAt(0);
        View ivSelect = ll.getChildAt(1);

        if (select) {
            ivIcon.setEnabled(true);
            ivSelect.setVisibility(View.VISIBLE);
        } else {
            ivIcon.setEnabled(false);
            ivSelect.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps 0, 1 and 2 to the latest list, the category list and the all-albums grid. A missing
     * adapter starts a load, and that load's callback attaches the adapter, so the view stays
     * empty until the response arrives. An existing adapter is attached only if the view lacks
     * one. Any other value leaves view null, which hides the current view and shows nothing.
     */
    private void setTab(int which) {
        View view = null;
        switch (which) {
        case 0:
            view = mListView1;
            if (mLastestAdapter == null) {
                loadLastest();
            } else {
                if (mListView1.getAdapter() == null) {
                    mListView1.setAdapter(mLastestAdapter);
                }
            }
            break;
        case 1:
            view = mListView2;
            if (mCategoryAdapter == null) {
                loadCategory();
            } else {
                if (mListView2.getAdapter() == null) {
                    mListView2.setAdapter(mCategoryAdapter);
                }
            }
            break;
        case 2:
            view = mGridView3;
            if (mAllAdapter == null) {
                loadAll();
            } else {
                if (mGridView3.getAdapter() == null) {
                    mGridView3.setAdapter(mAllAdapter);
                }
            }
            break;
        }

        // Visibility is touched only on a real change; the assignment inside the second test
        // updates mCurrentView at the same time.
        if (mCurrentView != view) {
            if (mCurrentView != null) {
                mCurrentView.setVisibility(View.GONE);
            }
            if ((mCurrentView = view) != null) {
                mCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When the request fails, mLastestAdapter stays null, so the next visit to tab 0 requests
     * again.
     */
    private void loadLastest() {
        mActivity.setUserWaiting(true);

        Network.request("https://app3.audio-club.example/api/v3/members/latest", new Callback() {
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                mActivity.setUserWaiting(false);

                if (error == null) {
                    setLastest(json);
                    // When the response has no "latest" array, setLastest leaves the field null,
                    // the list receives a null adapter and the tab reloads on its next visit.
                    mListView1.setAdapter(mLastestAdapter);
                }
            }
        });
    }

    /**
     * Flattens the grouped response into one mixed list of String date headers and album
     * JSONObjects. For example, [{date:d1, albums:[a,b]}, {date:d2, albums:[]}] becomes [d1, a, b,
     * d2]; a date is added even when it has no albums. The adapter is published only when the
     * "latest" array exists.
     */
    public void setLastest(JSONObject json) {
        LastestAdapter adapter = new LastestAdapter();
        ArrayList<Object> list = adapter.getList();

        JSONArray latest = json.optJSONArray("latest");

        if (latest != null) {
            for (int j = 0; j < latest.length(); j++) {
                JSONObject item = latest.optJSONObject(j);
                String date = item.optString("date");
                list.add(date);

                JSONArray albums = item.optJSONArray("albums");

                if (albums != null && albums.length() != 0) {
                    for (int i = 0; i < albums.length(); i++) {
                        JSONObject album = albums.optJSONObject(i);
                        list.add(album);
                    }
                }
            }

            mLastestAdapter = adapter;
        }
    }

    private void loadCategory() {
        mActivity.setUserWaiting(true);

        Network.request("https://app3.audio-club.example/api/v3/members/category", new Callback() {
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                mActivity.setUserWaiting(false);

                if (error == null) {
                    setCategory(json);
                    mListView2.setAdapter(mCategoryAdapter);
                }
            }
        });
    }

    /**
     * Copies each category object into the adapter list in response order; onItemClick later reads
     * each entry's "type", "id" and "name".
     */
    public void setCategory(JSONObject json) {
        CategoryAdapter adapter = new CategoryAdapter();
        ArrayList<JSONObject> list = adapter.getList();
        JSONArray categories = json.optJSONArray("categories");
        if (categories != null) {
            for (int c = 0; c < categories.length(); c++) {
                JSONObject category = categories.optJSONObject(c);
                list.add(category);
            }

            // Like setLastest, publishes only when the "categories" array exists, so a response
            // without it leads to a reload on the next visit.
            mCategoryAdapter = adapter;
        }
    }

    private void loadAll() {
        mActivity.setUserWaiting(true);

        Network.request("https://app3.audio-club.example/api/v3/members/all", new Callback() {
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                mActivity.setUserWaiting(false);

                if (error == null) {
                    setAll(json);
                    mGridView3.setAdapter(mAllAdapter);
                }
            }
        });
    }

    /**
     * Unlike the other two setters, this assigns mAllAdapter even when "albums" is absent, handing
     * GroupAdapter whatever optJSONArray returned. Tab 2 therefore does not request again after
     * such a response.
     */
    public void setAll(JSONObject json) {
        JSONArray albums = json.optJSONArray("albums");
        mAllAdapter = new GroupAdapter(albums);
    }

    /**
     * Dispatches on the id of the list or grid that was tapped; each branch reads the tapped row's
     * JSON from the adapter through getItemAtPosition.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.lv1:
            Object tag = parent.getItemAtPosition(position);
            // date headers are strings, only album entries are clickable
            if (tag instanceof JSONObject) {
                int albumId = ((JSONObject) tag).optInt("id");
                mActivity.setUserWaiting(true);
                Network.request(String.format("https://app3.audio-club.example/api/v3/contents/album/%d", albumId), new Callback() {
                    public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                        mActivity.setUserWaiting(false);

                        if (error == null) {
                            // The "album" object, or null if the key is missing, goes straight to
                            // showAlbum, which converts it off the main thread.
                            JSONObject album = response.optJSONObject("album");
                            showAlbum(album);
                        }
                    }
                });
            }
            break;
        case R.id.lv2:
            // Category rows are opened by "type": "album" loads one album into a Detail tab, and
            // "group" loads the group's album list into a Group tab. Any other type does nothing.
            JSONObject category = (JSONObject) parent.getItemAtPosition(position);
            String type = category.optString("type");
            if ("album".equals(type)) {
                mActivity.setUserWaiting(true);
                final int albumId = category.optInt("id");
                Network.request(String.format("https://app3.audio-club.example/api/v3/contents/album/%d", albumId), new Callback() {
                    public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                        mActivity.setUserWaiting(false);

                        if (error == null) {
                            JSONObject album = response.optJSONObject("album");
                            showAlbum(album);
                        }
                    }
                });

            } else if ("group".equals(type)) {
                mActivity.setUserWaiting(true);
                final int groupId = category.optInt("id");
                final String name = category.optString("name");
                // When AccountTab.sAccountId is -1 the plain group path is requested; otherwise
                // the account id is appended as the listener.
                Network.request(AccountTab.sAccountId == -1 ? String.format("https://app3.audio-club.example/api/v3/contents/group/%d/albums", groupId)
                        : String.format("https://app3.audio-club.example/api/v3/contents/group/%d/albums/listener/%d", groupId, AccountTab.sAccountId), new Callback() {
                    public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                        mActivity.setUserWaiting(false);

                        if (error == null) {
                            // The name captured from the tapped row becomes the Group tab's title,
                            // and this tab becomes its parent.
                            Group group = new Group(mActivity, MemberTab.this, name, response);
                            group.setTitleColor(mColorYellow);
                            mActivity.setTab(group);
                        }
                    }
                });
            }
            break;
        case R.id.gv:
            // Every grid row is an album JSONObject, so the cast needs no type check, unlike the
            // mixed rows of lv1.
            JSONObject album = (JSONObject) parent.getItemAtPosition(position);
            mActivity.setUserWaiting(true);
            final int albumId = album.optInt("id");
            Network.request(String.format("https://app3.audio-club.example/api/v3/contents/album/%d", albumId), new Callback() {
                public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                    mActivity.setUserWaiting(false);

                    if (error == null) {
                        JSONObject album = response.optJSONObject("album");
                        showAlbum(album);
                    }
                }
            });
            break;
        }
    }

    /**
     * Turns album JSON into a list of Audio on a background thread through Utils.getAudiosOfAlbum,
     * then opens a Detail tab on the main thread. The waiting indicator comes back on in
     * onPreExecute because the network callback has just cleared it. A null or empty result opens
     * nothing and only clears the indicator.
     */
    private void showAlbum(JSONObject response) {
        AsyncTask<JSONObject, Object, ArrayList<Audio>> task = new AsyncTask<JSONObject, Object, ArrayList<Audio>>() {
            @Override
            protected void onPreExecute() {
                mActivity.setUserWaiting(true);
            }

            @Override
            protected ArrayList<Audio> doInBackground(JSONObject... params) {
                return Utils.getAudiosOfAlbum(params[0]);
            }

            @Override
            protected void onPostExecute(ArrayList<Audio> result) {
                mActivity.setUserWaiting(false);

                if (result != null && result.size() != 0) {
                    Detail d = new Detail(mActivity, MemberTab.this, result, false);
                    d.setTitleColor(mColorYellow);
                    mActivity.setTab(d);
                }
            }
        };
        task.execute(response);
    }
}

/*
 * Implements the programme-search page, which shows a query box over a vertical list of matching
 * albums. A query is sent only when the editor fires an action. The response's "albums" array
 * replaces the adapter's list, and the list is redrawn. Tapping a row sends the item to launch.
 * Group items fetch the group's albums and open a Group tab. Every other item loads its audio list
 * through AlbumLoader and opens a Detail tab. The page's view and its results are built once and
 * kept between shows, so a returning user sees the last query and list.
 */
package net.brarerio.ghostworld.home;

import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.utils.AlbumLoader;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.SimpleViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTab implements Tab, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    private HomeActivity mActivity;
    private Tab mParent;
    private View mView, mClearView;
    private EditText mInputView;
    private RecyclerView mRecyclerView;
    private Adapter mAdapter;

    public SearchTab(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent = parent;

        // The adapter is created here, before any view exists, so that onShow can call
        // getItemCount on the first show and search can fill mList.
        mAdapter = new Adapter();
    }

    @Override
    public void onShow(HomeActivity activity) {
        // The layout is inflated and wired only on the first show. Later shows reuse the same
        // view, which keeps the typed text and the result list.
        if (mView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            mView = inflater.inflate(R.layout.tab_search, activity.getContainerView(), false);

            RecyclerView rv = (RecyclerView) mView.findViewById(R.id.rv);
            rv.addItemDecoration(new DividerDecor(true));
            rv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            mRecyclerView = rv;
            rv.setAdapter(mAdapter);

            mClearView = mView.findViewById(R.id.iv_clear);
            mClearView.setOnClickListener(this);

            EditText et = (EditText) mView.findViewById(R.id.et_search);
            et.setOnEditorActionListener(this);
            et.addTextChangedListener(this);
            mInputView = et;
            mInputView.requestFocus();
        }
        activity.setPage(mView, getTitle(), getParent().getTitle());
        activity.getBackButton().setOnClickListener(this);

        // The keyboard opens only while the list is empty. When the user comes back from a Detail
        // or Group tab that still has results, the keyboard stays closed.
        if (mAdapter.getItemCount() == 0) {
            Utils.setSoftInput(mActivity, mInputView, true);
        }
    }

    @Override
    public void onHide(HomeActivity activity) {
        // This detaches the shared back button so its clicks do not reach this tab while another
        // page is showing. It also closes the keyboard.
        activity.getBackButton().setOnClickListener(null);
        Utils.setSoftInput(mActivity, mInputView, false);
    }

    @Override
    public Tab getParent() {
        return mParent;
    }

    @Override
    public String getTitle() {
        return "节目搜索";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                break;
            case R.id.iv_clear:
                mInputView.setText(null);
                break;
            // Rows inflated in onCreateViewHolder get this object as their click listener and
            // carry no id, so they land in this branch.
            case View.NO_ID:
                // list item views have no id
                int pos = mRecyclerView.getChildAdapterPosition(v);
                // getChildAdapterPosition returns a negative value when the view is no longer
                // bound to an adapter position. Such clicks are ignored.
                if (pos >= 0) {
                    JSONObject item = mAdapter.mList.get(pos);
                    launch(item);
                }
                break;
            default:
                break;
        }
    }

    private void search(CharSequence content) {
        mActivity.setUserWaiting(true);
        // The query is percent-encoded before it becomes a path segment, so "a b" is sent as
        // "a%20b".
        Network.request(String.format("https://app.example/api/v3/contents/search/%s", Uri.encode(content.toString())), new Callback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                // The waiting state is cleared on both success and error. On error the previous
                // results stay on screen unchanged.
                mActivity.setUserWaiting(false);
                if (error == null) {
                    JSONArray array = json.optJSONArray("albums");
                    ArrayList<JSONObject> list = mAdapter.mList;
                    // The old results are cleared before the new ones are added. A response
                    // without "albums" therefore leaves an empty list.
                    list.clear();
                    if (array != null)
                        for (int i = 0; i < array.length(); i++) {
                            list.add(array.optJSONObject(i));
                        }

                    mAdapter.notifyDataSetChanged();

                    // The toast fires when the cleared and refilled list has no entries, which
                    // covers both an empty array and a missing array.
                    if (mAdapter.getItemCount() == 0) {
                        Utils.toast(mActivity, "没有找到节目");
                    }
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        CharSequence content = v.getText();
        // An empty box sends nothing. Returning true consumes every editor action, whether or not
        // a search ran.
        if (!TextUtils.isEmpty(content)) {
            search(content);
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear icon is visible only while the box holds text. Clearing through iv_clear
        // triggers this callback and hides the icon again.
        if (s.length() == 0)
            mClearView.setVisibility(View.GONE);
        else
            mClearView.setVisibility(View.VISIBLE);
    }

    class Adapter extends RecyclerView.Adapter<SimpleViewHolder> {
        ArrayList<JSONObject> mList = new ArrayList<JSONObject>();

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_program, parent, false);
            v.setOnClickListener(SearchTab.this);
            return new SimpleViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder holder, int position) {
            JSONObject item = mList.get(position);
            View view = holder.itemView;

            String url = item.optString("cover");
            // The cover field holds a path relative to the server. It gets the host prefixed,
            // while an empty value stays empty and is passed on as-is.
            if (!TextUtils.isEmpty(url))
                url = "https://app.example" + url;
            ImageView iv = (ImageView) view.findViewById(R.id.iv_cover);
            ImageLoader.getInstance().displayImage(url, iv);

            TextView tv = (TextView) view.findViewById(R.id.tv_name);
            tv.setText(item.optString("album_name"));
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }

    private void launch(JSONObject item) {
        // Only the exact type "group" takes this branch. Any other or missing type is treated as a
        // single album and goes through AlbumLoader.
        if ("group".equals(item.optString("type"))) {
            mActivity.setUserWaiting(true);
            final int groupId = item.optInt("id");
            final String name = item.optString("name");
            // The group's album list is requested for both the group id and the current account
            // id. The response is handed whole to the Group tab, together with the name captured
            // from the tapped item.
            String url = String.format("https://app.example/api/v3/contents/group/%d/albums/listener/%d",
                    groupId, AccountTab.sAccountId);
            Network.request(url, new Callback() {
                @Override
                public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                    mActivity.setUserWaiting(false);
                    if (error == null) {
                        Group group = new Group(mActivity, SearchTab.this, name, json);
                        mActivity.setTab(group);
                    }
                }
            });
        } else {
            mActivity.setUserWaiting(true);

            int albumId = item.optInt("id");

            new AlbumLoader(albumId, AccountTab.sAccountId) {
                @Override
                public void onFinished(ArrayList<Audio> audios) {
                    mActivity.setUserWaiting(false);

                    // A null or empty audio list only clears the waiting state and leaves the user
                    // on the search page.
                    if (audios != null && audios.size() != 0) {
                        Detail d = new Detail(mActivity, SearchTab.this, audios, false);
                        mActivity.setTab(d);
                    }
                }
            }.load();
        }
    }
}

/*
 * Lists the content the user has exchanged, fetched from the exchanges endpoint on first show or
 * on the next show after forceRefresh. The response's two arrays are flattened into one list, with
 * a string title before each section and a null placeholder when a section is empty. The inner
 * adapter picks a row layout from each entry's type. Tapping an item row opens a Group after
 * another request, or a Detail after AlbumLoader, and the waiting indicator is shown during each
 * load.
 */
package net.brarerio.ghostworld.mine;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.brarerio.ghostworld.home.Detail;
import net.brarerio.ghostworld.home.Group;
import net.brarerio.ghostworld.utils.AlbumLoader;
import net.brarerio.ghostworld.view.recyclerView.DividerDecor;
import net.brarerio.ghostworld.view.recyclerView.SimpleViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangedTab implements Tab, View.OnClickListener {

	private HomeActivity mActivity;
	private Tab mParent;
	private ExchangedAdapter mExchangeAdapter;
	private View mView;
	private RecyclerView mRecyclerView;
	private View mEmptyView;
	/**
	 * Set by forceRefresh and cleared on the next onShow, which then refetches.
	 */
	private boolean needToRefresh;

	public ExchangedTab(HomeActivity activity, Tab parent) {
		mActivity = activity;
		mParent = parent;
		mExchangeAdapter = new ExchangedAdapter();
	}

	@Override
	public void onShow(HomeActivity activity) {
		// The view is built lazily on the first show and reused afterwards; only the first show or
		// a pending forced refresh fetches.
		if (mView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			mView = inflater.inflate(R.layout.tab_account_exchanged, activity.getContainerView(), false);
			RecyclerView rv = (RecyclerView) mView.findViewById(R.id.rv);
			rv.addItemDecoration(new DividerDecor(true));
			rv.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
			mRecyclerView = rv;
			mEmptyView = mView.findViewById(R.id.tv_empty);
			rv.setAdapter(mExchangeAdapter);
			refresh();
		} else if (needToRefresh) {
			needToRefresh = false;
			refresh();
		}
		activity.setPage(mView, getTitle(), getParent().getTitle());
		activity.getBackButton().setOnClickListener(this);
	}

	@Override
	public void onHide(HomeActivity activity) {
	}

	@Override
	public Tab getParent() {
		return mParent;
	}

	@Override
	public String getTitle() {
		return "已兑换内容";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only item rows get this listener and they carry no id, so NO_ID marks a row click;
		// titles and placeholders at that position are not JSONObjects and are ignored.
		case View.NO_ID:
			int pos = mRecyclerView.getChildAdapterPosition(v);
			if (pos >= 0) {
				Object o = mExchangeAdapter.mList.get(pos);
				if (o instanceof JSONObject) {
					JSONObject item = (JSONObject) o;
					launch(item);
				}
			}
			break;
		case R.id.tv_title_button:
			mActivity.setTab(mParent);
			break;
		default:
			break;
		}
	}

	private void refresh() {
		mActivity.setUserWaiting(true);
		Network.request("https://api.example/api/v3/contents/exchanges", new Callback() {
			@Override
			public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
				// The indicator is cleared on error as well, and an error leaves the previous list
				// untouched.
				mActivity.setUserWaiting(false);
				if (error == null) {
					// Contents with two items and an empty code_consumption give [title, obj, obj,
					// title, null]: five entries with view types 1, 0, 0, 1, 2.
					ArrayList<Object> list = mExchangeAdapter.mList;
					list.clear();
					list.add("狮羊曼尼兑换节目");
					JSONArray array = json.optJSONArray("contents");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.optJSONObject(i);
							list.add(o);
						}
					} else {
						list.add(null);
					}
					list.add("鬼符兑换节目");
					array = json.optJSONArray("code_consumption");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.optJSONObject(i);
							list.add(o);
						}
					} else {
						list.add(null);
					}
					mExchangeAdapter.notifyDataSetChanged();
					// After a successful response the list holds at least four entries, two titles
					// plus an item or placeholder each, so the empty view is hidden.
					if (mExchangeAdapter.getItemCount() > 0) {
						mEmptyView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	private void launch(JSONObject item) {
		// Only the "group" type opens a group; every other type is loaded as an album by its id.
		if ("group".equals(item.optString("type"))) {
			mActivity.setUserWaiting(true);
			int groupId = item.optInt("id");
			final String name = item.optString("name");
			String url = String.format("https://api.example" + "/api/v3/contents/group/%d/albums/listener/%d", groupId, AccountTab.sAccountId);
			Network.request(url, new Callback() {
				@Override
				public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
					mActivity.setUserWaiting(false);
					if (error == null) {
						// Passing this tab as parent makes the group's back action return here.
						Group group = new Group(mActivity, ExchangedTab.this, name, json);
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
					// A null or empty album list opens nothing; only the indicator is cleared.
					if (audios != null && audios.size() != 0) {
						Detail d = new Detail(mActivity, ExchangedTab.this, audios,false);
						mActivity.setTab(d);
					}
				}
			}.load();
		}
	}

	/**
	 * Nothing is fetched here; the request waits until the tab is next shown.
	 */
	public void forceRefresh() {
		needToRefresh = true;
	}

	class ExchangedAdapter extends RecyclerView.Adapter<SimpleViewHolder> {

		/**
		 * Mixes JSONObject items, String section titles and null placeholders for empty sections.
		 */
		ArrayList<Object> mList = new ArrayList<Object>();

		@Override
		public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v;
			switch (viewType) {
			case 0:
				v = inflater.inflate(R.layout.item_program, parent, false);
				// Only item rows get the click listener, so title and placeholder rows never reach
				// onClick.
				v.setOnClickListener(ExchangedTab.this);
				break;
			case 1:
				v = inflater.inflate(R.layout.item_title, parent, false);
				// Converts 20dp to pixels for the section gap, for example 40px at a density of 2.
				int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, inflater.getContext().getResources().getDisplayMetrics());
				v.setPadding(0, paddingTop, 0, 0);
				break;
			// Type 2 is the null placeholder, shown with white 18dp text.
			default:
				v = inflater.inflate(R.layout.item_title, parent, false);
                TextView tv = (TextView) v;
                tv.setTextColor(mActivity.getResources().getColor(R.color.white));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				break;
			}
			return new SimpleViewHolder(v);
		}

		@Override
		public void onBindViewHolder(SimpleViewHolder holder, int position) {
			Object o = mList.get(position);
			if (o instanceof JSONObject) {
				JSONObject item = (JSONObject) o;
				View view = holder.itemView;
				String url = item.optString("cover");
				// Cover paths are relative and get the API host only when non-empty; an empty path
				// goes to the image loader unchanged.
				if (!TextUtils.isEmpty(url)) {
					url = "https://api.example" + url;
				}
				ImageView iv = (ImageView) view.findViewById(R.id.iv_cover);
				ImageLoader.getInstance().displayImage(url, iv);
                TextView tv = (TextView) view.findViewById(R.id.tv_name);
                tv.setText(item.optString("name"));
			} else if (o instanceof String) {
				View view = holder.itemView;
				TextView tv = (TextView) view;
				tv.setText(o.toString());
			} else {
				View view = holder.itemView;
				((TextView)view).setText("没有数据");
			}
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}

		@Override
		public int getItemViewType(int position) {
			Object object = mList.get(position);
			// JSONObject maps to 0, String to 1, and anything else, including null, to 2.
			return object instanceof JSONObject ? 0 : (object instanceof String ? 1 : 2);
		}

	}

}

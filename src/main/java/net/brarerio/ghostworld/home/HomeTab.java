/*
 * Builds the home screen: a scroll view that holds one of three sub-pages, chosen by header tabs,
 * plus the activity's shared title and left and right buttons. The views and two inner controllers
 * are created once, on the first onShow, which then selects the first sub-tab. Each controller
 * fills its page from a JSON object. That object is either a preloaded response left in the public
 * fields or the result of a network request, and the controller skips a refresh within 60 seconds
 * of its last successful fill. Clicks on items, fixed entries and "more" links all follow one
 * pattern: turn on the activity's waiting state, load data, turn the waiting state off, then
 * switch the activity to a new Tab built from the result. Search is gated by checkLogin.
 */
package net.brarerio.ghostworld.home;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.play.PlayHistoryActivity;
import net.brarerio.ghostworld.play.PlayerActivity;
import net.brarerio.ghostworld.utils.AlbumLoader;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.Utils;
import net.brarerio.ghostworld.view.PageIndicator;
import net.brarerio.ghostworld.view.PageScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeTab implements View.OnClickListener, Tab {
	/**
	 * Recommendation response supplied ahead of time. Tab1Controller.refresh uses it once,
	 * together with mPreloadHeaders, and then clears both so later refreshes go to the network.
	 */
	public JSONObject mPreloadRec;
	public Map<String, String> mPreloadHeaders;

	/**
	 * Category response supplied ahead of time. Tab2Controller.refresh uses it once and then
	 * clears it.
	 */
	public JSONObject mPreloadCat;

	private HomeActivity mActivity;
	private View mContent;
	private LinearLayout mTab1, mTab2, mTab3;
	private ScrollView mContainer;
	private View mView1, mView2, mView3;
	/**
	 * The header tab shown as selected. onClick ignores any click on this view, so tapping the
	 * active tab again does nothing.
	 */
	private LinearLayout mActiveTab;
	private Tab1Controller mTab1Controller;
	private Tab2Controller mTab2Controller;

	@Override
	public void onShow(HomeActivity activity) {
		// Views and controllers are built only on the first show. Later shows reuse them and only
		// re-install the page, title and buttons.
		if (mContent == null) {
			mActivity = activity;
			FrameLayout container = activity.getContainerView();
			LayoutInflater inflater = activity.getLayoutInflater();
			mContent = inflater.inflate(R.layout.tab_home, container, false);
			mTab1 = (LinearLayout) mContent.findViewById(R.id.ll_tab1);
			mTab2 = (LinearLayout) mContent.findViewById(R.id.ll_tab2);
			mTab3 = (LinearLayout) mContent.findViewById(R.id.ll_tab3);
			mContainer = (ScrollView) mContent.findViewById(R.id.sv);
			mView1 = inflater.inflate(R.layout.tab_home_recommend, mContainer,
					false);
			mView2 = inflater
					.inflate(R.layout.tab_home_category, mContainer, false);
			mView3 = inflater.inflate(R.layout.tab_home_shop, mContainer, false);
			mTab1.setOnClickListener(this);
			mTab2.setOnClickListener(this);
			mTab3.setOnClickListener(this);
			mTab1Controller = new Tab1Controller(mView1);
			mTab2Controller = new Tab2Controller(mView2);
			// Starting with mTab2 lets onClick(mTab1) pass the "not active" check and gives it a
			// tab to deselect. The result is tab 1 highlighted and tab 2 dimmed, while tab 3 keeps
			// the state its layout gives it.
			mActiveTab = mTab2;
			onClick(mTab1);
		}
		// This runs on every show because the title and both buttons belong to the activity and
		// are shared with other tabs. It reclaims them and routes both button clicks back to
		// onClick here.
		activity.setPage(mContent, getTitle(), null);
		activity.getLeftButton().setImageResource(R.drawable.button_history);
		activity.getLeftButton().setVisibility(View.VISIBLE);
		activity.getLeftButton().setOnClickListener(this);
		activity.getRightButton().setImageResource(R.drawable.button_search);
		activity.getRightButton().setVisibility(View.VISIBLE);
		activity.getRightButton().setOnClickListener(this);

		mView2.findViewById(R.id.ll_home_reader01);
		mView2.findViewById(R.id.ll_home_reader02);
		mView2.findViewById(R.id.ll_home_reader03);

	}

	@Override
	public void onHide(HomeActivity activity) {
		activity.getLeftButton().setOnClickListener(this);
	}

	@Override
	public Tab getParent() {
		return null;
	}

	@Override
	public String getTitle() {
		return "鬼影人间";
	}

	@Override
	public void onClick(View view) {
		// One listener serves the header tabs, the activity's two buttons and the tagged item
		// views. The view id picks the branch.
		if (view != mActiveTab) {

			switch (view.getId()) {
			// Switching replaces the scroll view's only child with the chosen page. The refresh
			// that follows may do nothing if the page loaded successfully less than a minute ago.
			case R.id.ll_tab1:
				// 推荐
				setTab(mTab1, true);
				setTab(mActiveTab, false);
				mActiveTab = mTab1;
				mContainer.removeAllViews();
				mContainer.addView(mView1);
				mTab1Controller.refresh();
				break;
			case R.id.ll_tab2:
				// 分类
				setTab(mTab2, true);
				setTab(mActiveTab, false);
				mActiveTab = mTab2;
				mContainer.removeAllViews();
				mContainer.addView(mView2);
				mTab2Controller.refresh();
				break;
			// The shop page has no controller, so it is only shown and never refreshed.
			case R.id.ll_tab3:
				// 书店
				setTab(mTab3, true);
				setTab(mActiveTab, false);
				mActiveTab = mTab3;
				mContainer.removeAllViews();
				mContainer.addView(mView3);
				break;
			case R.id.iv_button_left:
				Intent intent = new Intent(mActivity, PlayHistoryActivity.class);
				mActivity.startActivity(intent);
				break;
			case R.id.iv_button_right:
				// Returns without opening search when checkLogin reports no login; the login
				// dialog is already on screen at that point.
				if(!checkLogin()){
					return;
				}
				mActivity.setTab(new SearchTab(mActivity, this));
				
				break;
			// Views without an id arrive here. The response handlers tag item views with their
			// JSON object, and that object's "id" opens the album in full mode (simple is false).
			case View.NO_ID:
				// album item views carry their album JSON as tag
				if (view.getTag() instanceof JSONObject) {
					JSONObject album = (JSONObject) view.getTag();
					long id = album.optLong("id");
					showAlbum(id, false);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Expects each header layout to hold the label at child 0 and the underline at child 1.
	 * INVISIBLE hides the line but keeps its space, so the header height does not change between
	 * states.
	 */
	private void setTab(LinearLayout tab, boolean active) {
		View label = tab.getChildAt(0);
		View line = tab.getChildAt(1);
		if (active) {
			label.setEnabled(true);
			line.setVisibility(View.VISIBLE);
		} else {
			label.setEnabled(false);
			line.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Controller for the recommendations page: a top pager, a list of latest works and a paged
	 * recommendation strip with a dot indicator.
	 */
	class Tab1Controller implements Callback, PageScrollView.ScrollListener, View.OnClickListener {
		PageScrollView mTopView;
		LinearLayout mLatestView;
		PageScrollView mRecomView;
		PageIndicator mRecomIndicator;
		/**
		 * Time of the last successful fill, in milliseconds. It starts at 0, so the first refresh
		 * always loads.
		 */
		long mLastRefresh;

		Tab1Controller(View view) {
			mTopView = (PageScrollView) view.findViewById(R.id.psv_top);
			mLatestView = (LinearLayout) view.findViewById(R.id.ll_latest);
			mRecomView = (PageScrollView) view.findViewById(R.id.psv_recommend);
			mRecomIndicator = (PageIndicator) view.findViewById(R.id.pi);
			mRecomView.setScrollListener(this);
			view.findViewById(R.id.fl_message).setOnClickListener(this);
			view.findViewById(R.id.fl_world).setOnClickListener(this);
			view.findViewById(R.id.fl_cabin).setOnClickListener(this);
			view.findViewById(R.id.fl_host).setOnClickListener(this);
		}

		void refresh() {
			// Example: a refresh 30 s after a successful fill does nothing, while one at 60 s or
			// later reloads. Errors never update mLastRefresh, so a failed load is retried on the
			// next refresh.
			if (System.currentTimeMillis() - mLastRefresh >= 60000) {
				if (mPreloadRec != null) {
					// Preloaded data goes through the same path as a network response, with a null
					// error.
					onResponse(mPreloadRec, mPreloadHeaders, null);
					mPreloadRec = null;
					mPreloadHeaders = null;
				} else {
					// The waiting state set here is cleared at the top of onResponse, for both
					// success and error.
					mActivity.setUserWaiting(true);
					Network.request(
							"https://app3.audioclub.example/api/v3/contents/home_recommendations", this);
				}
			}
		}

		@Override
		public void onResponse(JSONObject json, Map<String, String> headers,
				VolleyError error) {
			mActivity.setUserWaiting(false);
			if (error == null) {
				mLastRefresh = System.currentTimeMillis();
				// Parses the server's Date header in the RFC 1123 form with US locale. If
				// checkExpiration returns true, the page is left unchanged, but mLastRefresh has
				// already been set, so no reload follows for a minute. An unparseable date is
				// ignored and the page is filled.
				if (headers != null) {
					String date = headers.get("Date");
					if (date != null) {
						SimpleDateFormat fmt = new SimpleDateFormat(
								"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
						try {
							Date d = fmt.parse(date);
							GregorianCalendar c = new GregorianCalendar();
							c.setTime(d);
							if (mActivity.checkExpiration(c)) {
								return;
							}
						} catch (ParseException e) {
						}
					}
				}
				LayoutInflater inflater = LayoutInflater.from(mActivity);
				JSONArray array = json.optJSONArray("top_recommendations");
				// Child views are reused by index. Missing ones are inflated with HomeTab as their
				// click listener, and surplus ones are removed afterwards. Example: with 5
				// children and 3 items, children 0 to 2 are refilled and the removal loop drops
				// child 4, then child 3.
				int cc = mTopView.getChildCount();
				int index;
				View v;
				for (index = 0; index < array.length(); ++index) {
					if (index >= cc) {
						v = inflater.inflate(R.layout.item_home_top, mTopView,
								false);
						mTopView.addView(v);
						v.setOnClickListener(HomeTab.this);
					} else {
						v = mTopView.getChildAt(index);
					}
					JSONObject item = array.optJSONObject(index);
					v.setTag(item);
					Utils.setText(v, R.id.tv_name, item.optString("name"));
					Utils.setText(v, R.id.tv_brief,
							item.optString("description"));
					Utils.setText(v, R.id.tv_author,
							item.optJSONArray("writers"));
					Utils.setText(v, R.id.tv_reader,
							item.optJSONArray("readers"));
					Utils.setImage(v, R.id.iv_cover,
							item.optJSONObject("cover"));
				}
				// Removing from the highest index downward keeps the lower indexes valid while the
				// loop runs.
				for (int i = cc - 1; i >= index; --i) {
					mTopView.removeViewAt(i);
				}
				// Returns to the first page because the number of pages may have changed.
				mTopView.setScrollX(0);

				array = json.optJSONArray("latest");
				// The first two children of the latest list are fixed views, so item k sits at
				// child k+2 and cc counts only item rows.
				cc = mLatestView.getChildCount() - 2;
				for (index = 0; index < array.length(); ++index) {
					if (index >= cc) {
						v = inflater.inflate(R.layout.item_home_work,
								mLatestView, false);
						mLatestView.addView(v);
						v.setOnClickListener(HomeTab.this);
					} else {
						v = mLatestView.getChildAt(index + 2);
						// A reused row gets its divider back because the previous fill may have
						// hidden it as the last row.
						v.findViewById(R.id.v_divider).setVisibility(View.VISIBLE);
					}
					JSONObject item = array.optJSONObject(index);
					v.setTag(item);
					Utils.setText(v, R.id.tv_name, item.optString("name"));
					Utils.setText(v, R.id.tv_date, item
							.optString("create_date").substring(0, 10));
					Utils.setText(v, R.id.tv_author,
							item.optJSONArray("writers"));
					Utils.setText(v, R.id.tv_reader,
							item.optJSONArray("readers"));
					Utils.setImage(v, R.id.iv_cover,
							item.optJSONObject("cover"));
				}
				for (int i = cc - 1; i >= index; --i) {
					mLatestView.removeViewAt(i + 2);
				}
				// Hides the divider under the final row, but only when at least one item row
				// exists after the two fixed children.
				if (mLatestView.getChildCount() > 2) {
					mLatestView
							.getChildAt(mLatestView.getChildCount() - 1)
							.findViewById(R.id.v_divider)
							.setVisibility(View.INVISIBLE);
				}

				array = json.optJSONArray("album_recommendations");
				cc = mRecomView.getChildCount();
				for (index = 0; index < array.length(); ++index) {
					if (index >= cc) {
						v = inflater.inflate(R.layout.item_home_recommend,
								mRecomView, false);
						mRecomView.addView(v);
						v.setOnClickListener(HomeTab.this);
					} else {
						v = mRecomView.getChildAt(index);
					}
					JSONObject item = array.optJSONObject(index);
					v.setTag(item);
					Utils.setText(v, R.id.tv_name, item.optString("name"));
					Utils.setText(v, R.id.tv_brief,
							item.optString("description"));
					Utils.setText(v, R.id.tv_author,
							item.optJSONArray("writers"));
					Utils.setText(v, R.id.tv_reader,
							item.optJSONArray("readers"));
					Utils.setImage(v, R.id.iv_cover,
							item.optJSONObject("cover"));
				}
				for (int i = cc - 1; i >= index; --i) {
					mRecomView.removeViewAt(i);
				}
				// Sets the indicator's dot count to the number of recommendation pages, then
				// resets the strip to its first page.
				mRecomIndicator.setCount(array.length());
				mRecomView.setScrollX(0);
			}
		}

		@Override
		public void onScroll(float scroll) {
			// Rounds the fractional scroll value to the nearest page. For example, 1.4 gives page
			// 1 and 1.6 gives page 2, and the indicator is updated only when the page changes.
			int page = Math.round(scroll);
			if (page != mRecomIndicator.getActive()) {
				mRecomIndicator.setActive(page);
			}
		}

		@Override
		public void onClick(View view) {

			// Three fixed entries open albums by fixed id in simple mode. The fourth opens the
			// list of readers.
			switch (view.getId()) {
			case R.id.fl_message:
				showAlbum(10022L, true);
				break;
			case R.id.fl_world:
				showAlbum(10023L, true);
				break;
			case R.id.fl_cabin:
				showAlbum(52L, true);
				break;
			case R.id.fl_host:
				showReaders();
				break;
			}
		}
	}

	/**
	 * Controller for the category page. The season, story and reader sections each hold three
	 * fixed slots from the layout, while the two audio lists grow and shrink to fit the response.
	 */
	class Tab2Controller implements Callback, View.OnClickListener {
		LinearLayout mSeasonView;
		LinearLayout mStoryView;
		LinearLayout mCommentView;
		LinearLayout mWorldView;
		LinearLayout mReaderView;

		long mLastRefresh;

		Tab2Controller(View view) {
			mSeasonView = (LinearLayout) view.findViewById(R.id.ll_season);
			mStoryView = (LinearLayout) view.findViewById(R.id.ll_story);
			mCommentView = (LinearLayout) view.findViewById(R.id.ll_comment);
			mWorldView = (LinearLayout) view.findViewById(R.id.ll_world);
			mReaderView = (LinearLayout) view.findViewById(R.id.ll_readers);
			view.findViewById(R.id.tv_season_more).setOnClickListener(this);
			view.findViewById(R.id.tv_album_more).setOnClickListener(this);
			view.findViewById(R.id.tv_comment_more).setOnClickListener(this);
			view.findViewById(R.id.tv_world_more).setOnClickListener(this);
			view.findViewById(R.id.tv_reader_more).setOnClickListener(this);
		}

		void refresh() {
			if (System.currentTimeMillis() - mLastRefresh >= 60000) {
				// The preloaded category response has no headers, so null is passed. This handler
				// does not read headers in any case.
				if (mPreloadCat != null) {
					onResponse(mPreloadCat, null, null);
					mPreloadCat = null;
				} else {
					mActivity.setUserWaiting(true);
					Network.request("https://app3.audioclub.example/api/v3/contents/category", this);
				}
			}
		}

		@Override
		public void onResponse(JSONObject json, Map<String, String> headers,
				VolleyError error) {
			MyLogger.i("json", "json : ===" + json.toString());
			mActivity.setUserWaiting(false);
			if (error == null) {
				mLastRefresh = System.currentTimeMillis();
				LayoutInflater inflater = LayoutInflater.from(mActivity);
				JSONArray array = json.optJSONArray("latest_season_albums");
				// At most three slots are filled. The loop below hides the rest, from slot 2 down
				// to the first unused one. Example: one item shows slot 0, then hides slots 2 and
				// 1.
				int cc = Math.min(array.length(), 3);
				int index;
				View v;
				for (index = 0; index < cc; ++index) {
					v = mSeasonView.getChildAt(index);
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(HomeTab.this);
					JSONObject item = array.optJSONObject(index);
					v.setTag(item);
					Utils.setText(v, R.id.tv_name, item.optString("name"));
					Utils.setImage(v, R.id.iv_cover,
							item.optJSONObject("cover"));
				}
				for (int i = 2; i >= index; --i) {
					mSeasonView.getChildAt(i).setVisibility(View.INVISIBLE);
				}

				array = json.optJSONArray("latest_story_albums");
				cc = Math.min(array.length(), 3);
				for (index = 0; index < cc; ++index) {
					v = mStoryView.getChildAt(index);
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(HomeTab.this);
					JSONObject item = array.optJSONObject(index);
					v.setTag(item);
					Utils.setText(v, R.id.tv_name, item.optString("name"));
					Utils.setImage(v, R.id.iv_cover,
							item.optJSONObject("cover"));
				}
				for (int i = 2; i >= index; --i) {
					mStoryView.getChildAt(i).setVisibility(View.INVISIBLE);
				}

				// The listening list grows and shrinks like the recommendation lists. A row's
				// click listener is attached only when the row is created and captures that row
				// index, so a reused row keeps playing by the same position.
				array = json.optJSONObject("ying_liu_yan").optJSONArray(
						"audios");

				MyLogger.i("array", "onResponse:array ==" + array);

				cc = mCommentView.getChildCount();
				for (index = 0; index < array.length(); ++index) {
					if (index >= cc) {
						v = inflater.inflate(R.layout.item_home_comment,
								mCommentView, false);

						mCommentView.addView(v);

						final int position = index;
						final JSONObject item = array.optJSONObject(index);

						final int id = item.optInt("id");

						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// A logged-out user gets a toast. Otherwise the audio at this
								// row's position in the fixed album is played.
								if (AccountTab.sAccountId == Constants.DEFAULT_ACCOUNT_ID) {
									Utils.toast(mActivity, "请登录后再收听");

								} else {

									hostPlayerClick(10022L, true,
											position);
								}

							}
						});
					} else {
						v = mCommentView.getChildAt(index);
					}
					JSONObject item = array.optJSONObject(index);
					v.setTag(item);

					String str = item.optString("name");

					// The name is expected in the form "title——date". Example: "A——B" gives title
					// "A" and date "B". Without the separator, frags[1] throws; the exception is
					// caught and logged, and the title is already set by then.
					String[] frags = str.split("——");
					
					try {
						Utils.setText(v, R.id.tv_title, frags[0]);
						Utils.setText(v, R.id.tv_date, frags[1]);
					} catch (Exception e) {
						Log.e("error", "name字段格式不正确");
					}

				}
				// Removes surplus rows from the end, as on the recommendations page.
				for (int i = cc - 1; i >= index; --i) {
					mCommentView.removeViewAt(i);
				}

				array = json.optJSONObject("zai_ren_jian").optJSONArray(
						"audios");
				cc = mWorldView.getChildCount();

				for (index = 0; index < array.length(); ++index) {
					if (index >= cc) {
						v = inflater.inflate(R.layout.item_home_comment,
								mWorldView, false);
						mWorldView.addView(v);

						final int position = index;

						final JSONObject item = array.optJSONObject(index);
						final int id = item.optInt("id");

						// Same row handling as the listening list, but this one plays from the
						// other fixed album.
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if (AccountTab.sAccountId == -1) {
									Utils.toast(mActivity, "请登录后再兑换");

								} else {

									hostPlayerClick(10023L, true,
											position);
								}

							}
						});
					} else {
						v = mWorldView.getChildAt(index);
					}
					JSONObject item = array.optJSONObject(index);
					v.setTag(item);

					String str = item.optString("name");

					String[] frags = str.split("——");

					try {
						Utils.setText(v, R.id.tv_title, frags[0]);
						Utils.setText(v, R.id.tv_date, frags[1]);
					} catch (Exception e) {
						Log.e("error", "name字段格式不正确");
					}

				}
				for (int i = cc - 1; i >= index; --i) {
					mWorldView.removeViewAt(i);
				}

				// Reader slots follow the same three-slot rule. Clicking a reader's avatar loads
				// that reader's albums.
				array = json.optJSONArray("readers");
				cc = Math.min(array.length(), 3);

				for (index = 0; index < cc; ++index) {
					v = mReaderView.getChildAt(index);
					v.setVisibility(View.VISIBLE);
					final JSONObject item = array.optJSONObject(index);
					v.setTag(item);
					Utils.setText(v, R.id.tv_name, item.optString("name"));

					final String readerName = item.optString("name");

					// 播音员头像点击
					Utils.setAvatarOnClickListener(v, R.id.iv_avatar, item
							.optJSONObject("avatar"),
							new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Reads the id from the captured item when the click happens.
							final String id = item.optString("id");

							hostClick(id, readerName);
						}
					});
				}
				for (int i = 2; i >= index; --i) {
					mReaderView.getChildAt(i).setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * POSTs the reader id as "readers_id". The raw response string and the reader's name go to
		 * a new HostClick tab, and a network error shows a toast instead.
		 */
		private void hostClick(final String id, final String name) {
			mActivity.setUserWaiting(true);

			Map<String, String> params = new HashMap<String, String>();
			params.put("readers_id", id);

			String url = "http://api.audioclub.example/index.php?s=/Api/App/getReadersAlbums";
			Network.postNewComment(App.sApp, url, params,
					new Network.PostCommentResponseListener() {
						@Override
						public void requestStarted() {
							// ignore...
						}

						@Override
						public void requestCompleted(String response) {
							MyLogger.i("response","requestCompleted: "+response);
							mActivity.setUserWaiting(false);
							HostClick hostClick = new HostClick(mActivity,
									HomeTab.this);
							
							hostClick.setData(response, name);
							mActivity.setTab(hostClick);

						}

						@Override
						public void requestEndedWithError(VolleyError error) {
							mActivity.setUserWaiting(false);
							ToastUtil.showToast("请检查网络！");
						}
					});
		}

		/**
		 * Loads the album and opens the player at the clicked row's audio. It relies on position
		 * being below the size of the loaded list. If the service exists, it is told which album
		 * is playing.
		 */
		private void hostPlayerClick(long id, boolean simple,
				final int position) {
			mActivity.setUserWaiting(true);
			// The album id is narrowed to int for AlbumLoader.
			new AlbumLoader((int) id, AccountTab.sAccountId) {
				@Override
				public void onFinished(ArrayList<Audio> audios) {
					mActivity.setUserWaiting(false);
					if (audios != null && audios.size() != 0) {
						Intent intent = new Intent(mActivity,
								PlayerActivity.class);
						intent.putExtra("audio", audios.get(position).id);
						if (App.sApp.mService != null) {
							App.sApp.mService
									.setPlayingAlbum(audios.get(position).album.id);
						}
						mActivity.startActivity(intent);
					}
				}
			}.load();
		}

		@Override
		public void onClick(View view) {

			// The "more" links. Two open fixed albums, and the others open seasons, the story
			// group or the readers list.
			switch (view.getId()) {
			case R.id.tv_season_more:
				showSeasons();
				break;
			case R.id.tv_album_more:
				showGroup();
				break;
			case R.id.tv_comment_more:
				showAlbum(10022L, true);
				break;
			case R.id.tv_world_more:
				showAlbum(10023L, true);
				break;
			case R.id.tv_reader_more:
				showReaders();
				break;
			}

		}

		private void showSeasons() {
			mActivity.setUserWaiting(true);
			// The seasons response is passed as-is to a Group tab with its title.
			Network.request("https://app3.audioclub.example/api/v3/contents/seasons", new Callback() {
				@Override
				public void onResponse(JSONObject json,
						Map<String, String> headers, VolleyError error) {
					mActivity.setUserWaiting(false);
					if (error == null) {
						Group group = new Group(mActivity, HomeTab.this, "季播故事", json);
						mActivity.setTab(group);
					}
				}
			});
		}

		private void showGroup() {
			// The group id comes from the first story slot's tagged JSON. Nothing happens if that
			// slot is hidden (no stories) or has no tag yet.
			View v = mStoryView.getChildAt(0);
			if (v.getVisibility() == View.VISIBLE) {
				JSONObject item = (JSONObject) v.getTag();
				if (item != null) {
					long id = item.optLong("group_id");
					mActivity.setUserWaiting(true);
					// Uses the listener-specific URL when logged in and the plain group URL for
					// the default account.
					Network.request((AccountTab.sAccountId == Constants.DEFAULT_ACCOUNT_ID) ? String
							.format("https://app3.audioclub.example/api/v3/contents/group/%d/albums", id) : String
							.format("https://app3.audioclub.example/api/v3/contents/group/%d/albums/listener/%d", id,
									AccountTab.sAccountId), new Callback() {
						@Override
						public void onResponse(JSONObject json,
								Map<String, String> headers, VolleyError error) {
							mActivity.setUserWaiting(false);
							if (error == null) {
								Group group = new Group(mActivity, HomeTab.this,
										"长篇剧场", json);
								mActivity.setTab(group);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Shared by both pages and by item clicks, and the simple flag is passed on to Detail. A null
	 * or empty album only clears the waiting state and stays on the current tab.
	 */
	private void showAlbum(long id, final boolean simple) {
		mActivity.setUserWaiting(true);
		new AlbumLoader((int) id, AccountTab.sAccountId) {
			@Override
			public void onFinished(ArrayList<Audio> audios) {
				mActivity.setUserWaiting(false);
				if (audios != null && audios.size() != 0) {
					Detail d = new Detail(mActivity, HomeTab.this, audios, simple);
					mActivity.setTab(d);
				}
			}
		}.load();
	}

	private void showReaders() {
		mActivity.setUserWaiting(true);
		// Fetches the readers list and hands the whole response to a Readers tab.
		Network.request("https://app3.audioclub.example/api/v3/contents/readers", new Callback() {
			@Override
			public void onResponse(JSONObject json, Map<String, String> headers,
					VolleyError error) {
				mActivity.setUserWaiting(false);
				if (error == null) {
					Readers readers = new Readers(mActivity, HomeTab.this);
					readers.setData(json);
					mActivity.setTab(readers);
				}
			}
		});
	}

	/**
	 * Returns true when the account id differs from the default. Otherwise it shows a dialog and
	 * returns false at once, without waiting for the user's choice.
	 */
	private boolean checkLogin() {

		boolean res = true;

		if (AccountTab.sAccountId != Constants.DEFAULT_ACCOUNT_ID) {

		} else {

			final Dialog d = Utils.createConfirmDialog(mActivity,
					"尚未登录", "请登录后再试");

			android.view.View.OnClickListener l = new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {

					switch (v.getId()) {
					// OK dismisses the dialog and switches the activity to tab index 3; cancel
					// only dismisses it.
					case R.id.tv_ok:
						d.dismiss();
						mActivity.setTab(3);
						break;
					case R.id.tv_cancel:
						d.dismiss();
						break;
					default:
						break;
					}

				}
			};

			// The confirm button is relabelled before both buttons share one listener.
			TextView button = (TextView) d.findViewById(R.id.tv_ok);

			button.setText("登录");

			button.setOnClickListener(l);
			button = (TextView) d.findViewById(R.id.tv_cancel);
			button.setOnClickListener(l);
			
			d.show();
			
            res = false;
		}

		return res;
	}

}

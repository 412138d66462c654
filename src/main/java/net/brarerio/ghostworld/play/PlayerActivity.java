/*
 * Runs the full-screen player for one audio track whose Player object lives in a shared
 * PlayerService. onCreate either adopts the service's current Player or builds one for the audio
 * id in the intent, and finds whether previous and next exist from that audio's position in its
 * album's id list. setPlayer then binds text, cover, rating and playback state. Player callbacks
 * (onPrepared, onPlayChange, onBuffering), service callbacks (onPlayerChange, onTimerSet,
 * onTimerEvent) and two self-reposting runnables keep the seek bar, time labels and sleep-timer
 * countdown current. onDestroy unhooks all of these so nothing calls back into a destroyed screen.
 */
package net.brarerio.ghostworld.play;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.BaseActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Album;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.mine.PickCollectionActivity;
import net.brarerio.ghostworld.player.Player;
import net.brarerio.ghostworld.player.PlayerCallback;
import net.brarerio.ghostworld.player.PlayerService;
import net.brarerio.ghostworld.player.PlayerServiceCallback;
import net.brarerio.ghostworld.player.TimerCallback;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;

public class PlayerActivity extends BaseActivity implements PlayerCallback,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener,PlayerServiceCallback,TimerCallback {
	private TextView mTitleView;
	private TextView mAlbumView;
	private TextView mWriterView;
	private TextView mReaderView;
	private TextView mPlayTimeView;
	private TextView mDurationView;
	private TextView mTimerView;
	private View mWaitingView;
	private Dialog mTimerDialog;
	private Dialog mRateDialog;
	private Handler mHandler;
	private SeekBar mSeekBar;
	private LinearLayout mRateBar;
	private TextView mSeekTime;
	private ImageView mPreviousButton;
	private ImageView mNextButton;
	private ImageView mPlayButton;
	private ImageView mCoverView;
	private ImageView mFavoriteButton;
	/**
	 * Current player, or null when nothing can be shown; every handler checks for null before use,
	 * and only setPlayer replaces it.
	 */
	private Player mPlayer;
	/**
	 * Taken in onCreate or lazily in onPlayerChange; while it stays null, play, previous, next and
	 * the sleep timer do nothing.
	 */
	private PlayerService mService;
	/**
	 * Countdown runnable posted on mHandler; onTimerSet removes the old one before posting a new
	 * one, so at most one ticks at a time.
	 */
	private Counter mCounter;
	//缓冲进度指示器，每秒读一次缓冲进度，更新UI
	Runnable mCacheProgressReader = new Runnable() {
		@Override
		public void run() {
			// The cache value is multiplied by the bar's max, so a fraction 0.25 with a max of
			// 1000 marks the secondary progress at 250.
			int p = (int) (mPlayer.getCacheProgress() * mSeekBar.getMax());//播放器缓冲进度，放大到播放条取值
			mSeekBar.setSecondaryProgress(p);
			// Reposts itself every second with no exit condition; only removeCallbacks in
			// setPlayer and onDestroy stops it.
			mSeekBar.postDelayed(this, 1000);
		}
	};

	//播放进度指示器，每秒读一次播放进度，更新UI
	Runnable mProgressReader = new Runnable() {
		@Override
		public void run() {
			long t = mPlayer.getPositionTimeUs();
			mPlayTimeView.setText(Utils.formatTime(t));
			long d = mPlayer.getDurationUs();
			// Skipped while the duration is still 0; otherwise, for example, 90 s of 360 s with
			// max 1000 puts the thumb at 250.
			if (d != 0) {
				double pct = (double) t / d;
				int progress = (int) (mSeekBar.getMax() * pct);
				mSeekBar.setProgress(progress);
			}
			// The loop lapses once playback leaves the playing state; onPlayChange(true) and
			// onStopTrackingTouch start it again.
			if (mPlayer.getState() == Player.STATE_PLAYING)	//正在播放时继续读取
				mSeekBar.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		win.setBackgroundDrawableResource(R.drawable.player_window_bg);
		// Shared application handler, used here only for the sleep-timer countdown.
		mHandler = App.sHandler;
		setContentView(R.layout.activity_player);
		setup();
		// -1 means no audio was picked, and the screen then shows whatever the service is already
		// playing.
		int aid = getIntent().getIntExtra("audio", -1);//获得前页选中的音频ID，如果是新播放音频，播放列表是全局播放列表
		Player player = null;
		PlayerService service = App.sApp.mService;
		boolean hasNext = false;
		boolean hasPrevious = false;
		if (service != null) {
			mService = service;
			service.setCallback(this);
			service.setTimerCallback(this);
			player = service.getPlayer();//获取正在播放的音频
			if (player != null) {
				// A different audio was picked, so the old player is stopped, released and cleared
				// from the service, letting the branch below build a new one.
				if (aid != -1 && aid != player.getAudio().id) {	//当前正在播放的音频与选中的音频ID不同时，停止当前音频播放，播放选中ID
					player.stop();
					player.release();
					service.setPlayer(null);
					player = null;
				}
			}
			// Restores the countdown label when the screen is reopened while a timer is running.
			if (service.getTimer() != null) {//已启动播放计时器
				onTimerSet(service.getTimer().time);
			}
			if (player == null) {	//没有播放音频，播放选中音频
				if (aid != -1) {
					int albumId = service.getPlayingAlbum();//正在播放的全局播放列表来自的专辑ID
					// The picked audio's index decides the neighbour buttons: index 0 of 3 gives
					// hasPrevious false and hasNext true. If the id is absent from the list, no
					// player is created and the screen shows placeholders.
					int[] aids = Utils.getAudioIdsOfAlbum(albumId);	//全局播放列表的音频ID
					if (aids != null) {
						Audio audio = null;
						int i = 0;
						for (int size = aids.length; i < size; ++i) {
							int id = aids[i];
							if (id == aid) {	//全局播放列表中当前播放音频ID与选中音频ID相同
								audio = Audio.readLocal(id);
								if (i > 0) {
									hasPrevious = true;//播放的音频不是全局播放列表的第一个音频
								} else {
									hasPrevious = false;
								}
								if (i < size - 1) {
									hasNext = true;//播放的音频不是全局播放列表的最后一个音频
								} else {
									hasNext = false;
								}
								break;
							}
						}
						if (audio != null) {
							player = new Player(audio);//播放选中音频
							service.setPlayer(player);
						}
					}
				}
			} else {	//有播放音频，找出上下曲按钮是否可被点击
				// Same neighbour scan as above, but for the audio already playing, whose id
				// replaces the intent's.
				aid = player.getAudio().id;//正在播放的音频ID
				int albumId = service.getPlayingAlbum();//正在播放的全局播放列表来自的专辑ID
				int[] aids = Utils.getAudioIdsOfAlbum(albumId);	//全局播放列表的音频ID
				if (aids != null) {
					for (int i = 0, size = aids.length; i < size; ++i) {
						int id = aids[i];
						if (id == aid) {
							if (i > 0) {
								hasPrevious = true;//播放的音频不是全局播放列表的第一个音频
							} else {
								hasPrevious = false;
							}
							if (i < size - 1) {
								hasNext = true;//播放的音频不是全局播放列表的最后一个音频
							} else {
								hasNext = false;
							}
							break;
						}
					}
				}

			}
		}

		// With no service or no usable audio, player is null here and the screen goes to its blank
		// state.
		setPlayer(player, hasNext, hasPrevious);
	}
	//重新设置播放器和播放控件
	private void setPlayer(Player player, boolean hasNext, boolean hasPrevious) {
		// Blank state: seeking is disabled and labels show dashes; the neighbour buttons keep
		// whatever state they had.
		if (player == null) {
			mPlayer = null;
			mSeekBar.setEnabled(false);	//进度条不可拖动
			mCoverView.setImageDrawable(null);
			mTitleView.setText("--");
			mAlbumView.setText("--");
			mWriterView.setVisibility(View.INVISIBLE);
			mReaderView.setVisibility(View.INVISIBLE);
			mPlayTimeView.setText("--");
			mDurationView.setText("--");
		} else {
			Audio audio = player.getAudio();//获取播放音频
			// The favourite button is hidden for the default (not logged-in) account, so its click
			// handler needs no login check.
			if (AccountTab.sAccountId == Constants.DEFAULT_ACCOUNT_ID) {
				mFavoriteButton.setVisibility(View.INVISIBLE);//未登录不显示我最喜欢的
			} else {
				mFavoriteButton.setVisibility(View.VISIBLE);
				if (audio.favorite == 0) {
					mFavoriteButton.setImageResource(R.drawable.button_favorite);
				} else {
					mFavoriteButton.setImageResource(R.drawable.button_favorite_full);
				}
			}
			Album album = audio.album;
			String cover = null;
			String album_name = null;
			// Placeholder text shown when the album is unknown or has empty writers or readers.
			String writer = "未知";
			String reader = "未知";
			// Album is loaded once from the local album table by albumId and cached on the audio,
			// so later calls and the list dialog reuse it.
			if (album == null) {//当前音频所在专辑未知
				SQLiteDatabase db = DbHelper.getDb(this);
				Cursor c = db.query("album", null, "id=" + audio.albumId, null, null, null, null);//从专辑表获取当前音频所在专辑
				if (c.moveToNext()) {
					album = new Album(c);
					audio.album = album;
				}
				c.close();
			}
			if (album != null) {
				cover = album.cover;
				if (!TextUtils.isEmpty(album.writers)) {
					writer = album.writers;
				}
				if (!TextUtils.isEmpty(album.readers)) {
					reader = album.readers;
				}
				album_name = album.name;
			}
			ImageLoader.getInstance().displayImage(cover,mCoverView);//封面
			mTitleView.setText(audio.name);	//音频名字
			mAlbumView.setText(album_name); //专辑名字
			mWriterView.setText(writer);	//作者
			mReaderView.setText(reader);	//朗读

			//更换播放器
			if (mPlayer != null) {
				mPlayer.unregisterCallback(this);
				mPlayer.release();
				if (mRateDialog != null && mRateDialog.isShowing()) {//更换后不继续给评分
					mRateDialog.dismiss();
				}
				if (AccountTab.sAccountId != Constants.DEFAULT_ACCOUNT_ID) {
					setRate(0);//重置评分栏
				}
			}
			// mPlayer is assigned before the rating request is sent, so the response check below
			// compares against the new audio id.
			mPlayer = player;
			player.registerCallback(this);

			//登录后查看播放音频的评分，适配评分控件
			if (AccountTab.sAccountId != Constants.DEFAULT_ACCOUNT_ID) {
				final int id = player.getAudio().id;
				String url = String.format("https://api.audioapp.example/api/v3/audios/%d/rate", id);
				Network.request(url, new Callback() {

					@Override
					public void onResponse(JSONObject resp,
										   Map<String, String> headers, VolleyError error) {
						// Responses that arrive after the track has changed, or that failed, are
						// ignored.
						if (error == null && mPlayer != null && mPlayer.getAudio().id == id) {
							int rate = resp.optInt("rate");
							setRate(rate);
						}
					}
				});
			}

			//播放条第二条线始终重置到没有进度
			mSeekBar.removeCallbacks(mCacheProgressReader);
			mSeekBar.setSecondaryProgress(0);
			if (player.isCacheSource()) {
				mSeekBar.post(mCacheProgressReader);
			}

			// INIT and PREPARING show the spinner and call prepare, and onPrepared later starts
			// playback. STOPPED only refreshes position without starting the loop. PLAYING starts
			// the loop through onPlayChange. Other states leave the controls as they are.
			switch (mPlayer.getState()) {
				case Player.STATE_INIT:
					mWaitingView.setVisibility(View.VISIBLE);
					mPlayer.prepare();
					break;
				case Player.STATE_PREPARING:
					mWaitingView.setVisibility(View.VISIBLE);
					mPlayer.prepare();
					break;
				case Player.STATE_STOPPED:
					mWaitingView.setVisibility(View.INVISIBLE);
					mDurationView.setText(Utils.formatTime(mPlayer.getDurationUs()));
					mProgressReader.run();	//进度条前端进度由0刷新至播放当前位置
					break;
				case Player.STATE_PLAYING:
					mWaitingView.setVisibility(View.INVISIBLE);
					mDurationView.setText(Utils.formatTime(mPlayer.getDurationUs()));
					onPlayChange(true);
					break;
				default:
					break;
			}
			// An unavailable neighbour is tinted gray and disabled, so its click never reaches the
			// service.
			if (hasNext) {
				mNextButton.setColorFilter(null);
				mNextButton.setEnabled(true);
			} else {
				mNextButton.setColorFilter(getResources().getColor(R.color.gray));
				mNextButton.setEnabled(false);
			}
			if (hasPrevious) {
				mPreviousButton.setColorFilter(null);
				mPreviousButton.setEnabled(true);
			} else {
				mPreviousButton.setColorFilter(getResources().getColor(R.color.gray));
				mPreviousButton.setEnabled(false);
			}
		}
	}

	/**
	 * Binds every view field and listener; it must run before setPlayer or any callback, all of
	 * which dereference these fields.
	 */
	private void setup() {
		findViewById(R.id.iv_button_left).setOnClickListener(this);//点击返回
		mFavoriteButton = (ImageView) findViewById(R.id.iv_button_right);//点击喜爱
		mFavoriteButton.setOnClickListener(this);
		mTitleView = (TextView) findViewById(R.id.tv_title);
		mCoverView = (ImageView) findViewById(R.id.iv_cover);
		mAlbumView = (TextView) findViewById(R.id.tv_album);
		mWriterView = (TextView) findViewById(R.id.tv_author);
		mReaderView = (TextView) findViewById(R.id.tv_reader);
		mWaitingView = findViewById(R.id.pb);
		mSeekTime = (TextView) findViewById(R.id.tv_seek);
		SeekBar sb = (SeekBar) findViewById(R.id.sb);
		sb.setOnSeekBarChangeListener(this);
		mSeekBar = sb;
		findViewById(R.id.iv_list).setOnClickListener(this);//点击列表
		mPreviousButton = (ImageView) findViewById(R.id.iv_previous);
		mPreviousButton.setOnClickListener(this);
		findViewById(R.id.iv_backward).setOnClickListener(this);
		findViewById(R.id.iv_forward).setOnClickListener(this);
		mNextButton = (ImageView) findViewById(R.id.iv_next);
		mNextButton.setOnClickListener(this);
		findViewById(R.id.rl_clock).setOnClickListener(this);//点击定时器
		mPlayButton = (ImageView) findViewById(R.id.iv_play);
		mPlayButton.setOnClickListener(this);
		mPlayTimeView = (TextView) findViewById(R.id.tv_progress);
		mDurationView = (TextView) findViewById(R.id.tv_duration);
		mTimerView = (TextView) findViewById(R.id.tv_clock);

		// setRate casts the first five children of this layout to ImageView, so the layout is
		// expected to hold five star images.
		mRateBar = (LinearLayout)findViewById(R.id.ll_stars);//点击评分条
		mRateBar.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Only listeners and pending runnables are removed; the player stays in the service, so
		// playback continues after the screen closes.
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.unregisterCallback(this);
		}
		if (mSeekBar != null) {
			mSeekBar.removeCallbacks(mProgressReader);
			if (mCacheProgressReader != null) {
				mSeekBar.removeCallbacks(mCacheProgressReader);
			}
		}
		if (mCounter != null){
			mHandler.removeCallbacks(mCounter);
		}
		PlayerService service = App.sApp.mService;
		if (service != null) {
			service.setCallback(null);
			service.setTimerCallback(null);
		}
	}

	@Override
	public void onPrepared(String type, long positionUs, long durationUs) {
		// Playback starts as soon as preparation finishes, and the spinner shown by setPlayer is
		// hidden.
		mDurationView.setText(Utils.formatTime(durationUs));
		mPlayTimeView.setText(Utils.formatTime(positionUs));
		if (mWaitingView.getVisibility() == View.VISIBLE) {
			mWaitingView.setVisibility(View.INVISIBLE);
		}
		mPlayer.play();
		if (mPlayer.isCacheSource()) {
			mSeekBar.post(mCacheProgressReader);
		}
	}

	@Override
	public void onError(String msg) {
		Utils.toast(this, msg);
	}

	@Override
	public void onPlayChange(boolean play) {
		if (play) {
			mPlayButton.setImageResource(R.drawable.button_pause);
			mSeekBar.post(mProgressReader);
		} else {
			mPlayButton.setImageResource(R.drawable.button_play);
			mSeekBar.removeCallbacks(mProgressReader);
		}
	}

	@Override
	public void onBuffering(boolean buffering) {
		if (buffering) {
			mWaitingView.setVisibility(View.VISIBLE);
		} else {
			mWaitingView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_button_left://返回
			finish();
			break;
		case R.id.iv_button_right:
			if (mPlayer != null) {
				Audio audio = mPlayer.getAudio();
				// Toggles the audio's favourite flag through setFavorite and swaps the icon to
				// match.
				if (audio.favorite == 0) {
					audio.setFavorite(1);
					mFavoriteButton.setImageResource(R.drawable.button_favorite_full);
				} else {
					audio.setFavorite(0);
					mFavoriteButton.setImageResource(R.drawable.button_favorite);
				}
			}
			break;
		case R.id.iv_list://全局列表
			promptListDialog();
			break;
		case R.id.iv_play://播放或停止
			if (mPlayer != null) {
				// Playing pauses through stop; a stopped player resumes only if the service is
				// granted audio focus. Taps in other states are ignored.
				if (mPlayer.getState() == Player.STATE_PLAYING) {//播放时停止
					mPlayer.stop();
				} else if (mPlayer.getState() == Player.STATE_STOPPED) {//暂停时播放
					if (mService != null && mService.requestAudioFocus()) {
						mPlayer.play();
					}
				}
			}
			break;
		case R.id.iv_previous://上一曲
			if (mPlayer != null) {
				Audio audio = mPlayer.getAudio();
				if (mService != null) {
					// false asks the service for the previous sibling; the new player comes back
					// through onPlayerChange.
					mService.playSibling(audio, false);
				}
			}
			break;
		case R.id.iv_next://下一曲
			if (mPlayer != null) {
				Audio audio = mPlayer.getAudio();
				if (mService != null) {
					mService.playSibling(audio, true);
				}
			}
			break;
		case R.id.iv_backward://后退15秒
			if (mPlayer != null) {
				// 15,000,000 microseconds is 15 s, clamped at 0, so a position of 10 s seeks to 0.
				// The label and thumb update at once instead of waiting for the next reader tick.
				long position = mPlayer.getPositionTimeUs();
				long newPos = Math.max(position - 15000000, 0);
				mPlayer.seekTo(newPos);
				long duration = mPlayer.getDurationUs();
				if (duration != 0) {
					mPlayTimeView.setText(Utils.formatTime(newPos));
					mSeekBar.setProgress((int) ((double) newPos * mSeekBar.getMax() / duration));
				}
			}
			break;
		case R.id.iv_forward://前进15秒
			if (mPlayer != null) {
				long position = mPlayer.getPositionTimeUs();
				long total = mPlayer.getDurationUs();
				long newPos = position + 15000000;
				// A jump that would pass the end is ignored entirely rather than clamped.
				if (newPos < total) {
					mPlayer.seekTo(newPos);
					long duration = mPlayer.getDurationUs();
					if (duration != 0) {
						mPlayTimeView.setText(Utils.formatTime(newPos));
						mSeekBar.setProgress((int) ((double) newPos * mSeekBar.getMax() / duration));
					}
				}
			}
			break;
		case R.id.rl_clock://启动定时器
			promptTimer();
			break;
		case R.id.ll_stars://评分
			if (AccountTab.sAccountId == Constants.DEFAULT_ACCOUNT_ID || mPlayer == null) {
				ToastUtil.showToast(getResources().getString(R.string.user_score));
				return;
			}
			promptRateDialog();
			break;

		// Timer buttons pass milliseconds (10 minutes is 600000); 0 and -1 are passed through as
		// special values that onTimerSet shows as a fixed label and as blank.
		case R.id.tv_current:
			setTimer(0l);
			break;
		case R.id.tv_10:
			setTimer(10 * 60 * 1000l);
			break;
		case R.id.tv_30:
			setTimer(30 * 60 * 1000l);
			break;
		case R.id.tv_60:
			setTimer(60 * 60 * 1000l);
			break;
		case R.id.tv_120:
			setTimer(120 * 60 * 1000l);
			break;
		case R.id.tv_none:
			setTimer(-1l);
			break;
		}
	}
	/**
	 * The dialog is dismissed even without a service. Positive values gain one second, so 10
	 * minutes is sent as 601000.
	 */
	private void setTimer(long millis){
		mTimerDialog.dismiss();
		if (mService != null) {
			if (millis > 0) {
				millis += 1000;
			}
			mService.setTimeout(millis);
		}
	}

	@Override
	public void onTimerSet(long time) {
		if (mCounter != null) {
			mHandler.removeCallbacks(mCounter);
		}
		if (time < 0l) {
			mTimerView.setText(null);
		} else if (time == 0l) {
			mTimerView.setText("当前");
		} else {
			mCounter = new Counter(time);
			mHandler.post(mCounter);
		}
	}

	@Override
	public void onTimerEvent() {
		if (mCounter != null) {
			mHandler.removeCallbacks(mCounter);
		}
		mTimerView.setText(null);
	}
	// 拖动播放条
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Target time is progress times duration over max; 500 of 1000 on a 300,000,000 µs track
		// gives 150,000,000 µs. The offset is the thumb centre moved into the bar's coordinates by
		// removing the thumb offset and adding left padding.
		if (fromUser && mPlayer != null) {
			int max = seekBar.getMax();
			long time = progress * mPlayer.getDurationUs() / max;// 目标播放时间
			int offset = mSeekBar.getThumb().getBounds().centerX() - mSeekBar.getThumbOffset();
			offset += mSeekBar.getPaddingLeft();//offset为当前停留的进度指示小银点的中心坐标
			showSeekTime(Utils.formatTime(time), offset);//显示时间跟随小银点移动
		}
	}
	// 拖动播放条
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The reader is stopped while dragging so it cannot move the thumb under the user's
		// finger.
		mSeekBar.removeCallbacks(mProgressReader);
		int offset = mSeekBar.getThumb().getBounds().centerX() - mSeekBar.getThumbOffset();
		offset += mSeekBar.getPaddingLeft();
		mSeekTime.animate().alpha(1).setDuration(300);//拖动进度条后渐渐显示进度时间
		showSeekTime(mPlayTimeView.getText(), offset);
	}
	// 拖动播放条
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mSeekTime.animate().alpha(0).setDuration(300);//拖动进度条后渐渐消失进度时间
		if (mPlayer != null) {
			long total = mPlayer.getDurationUs();
			int max = seekBar.getMax();
			int progress = seekBar.getProgress();//拖动后进度指示小银点实际停留在哪个位置
			// Seeks only on release, using the same ratio as onProgressChanged; the reader
			// restarts only if the player is still playing.
			long time = total * progress / max;// 目标播放时间
			mPlayer.seekTo(time);
			mPlayTimeView.setText(Utils.formatTime(time));

			if (mPlayer.getState() == Player.STATE_PLAYING) {
				mSeekBar.post(mProgressReader);
			}
		}
	}

	//设置进度时间显示位置，使其跟随小银点移动
	private void showSeekTime(CharSequence text, int offset) {
		mSeekTime.setText(text);
		// Measuring with unspecified specs gives the label's natural width, so shifting by half of
		// it centres the text on the thumb.
		mSeekTime.measure(0, 0);
		int width = mSeekTime.getMeasuredWidth();
		MyLogger.d("PlayerAc", String.valueOf(offset));
		mSeekTime.setTranslationX(offset - width / 2);
	}

	//播放器状态变更时，重新更换播放器，传入的播放器是正在播放的音频
	@Override
	public void onPlayerChange(Player p) {
		boolean hasNext = false;
		boolean hasPrevious = false;
		if (mService == null) {
			mService = App.sApp.mService;
		}
		if (mService != null) {//重新更换播放器，找出上下曲按钮是否可被点击
			int aid = p.getAudio().id;
			int albumId = mService.getPlayingAlbum();
			int[] aids = Utils.getAudioIdsOfAlbum(albumId);
			if (aids != null) {
				for (int i = 0, size = aids.length; i < size; ++i) {
					int id = aids[i];
					if (id == aid) {
						if (i > 0) {
							hasPrevious = true;
						} else {
							hasPrevious = false;
						}
						if (i < size - 1) {
							hasNext = true;
						} else {
							hasNext = false;
						}
						break;
					}
				}
			}
		}
		setPlayer(p, hasNext, hasPrevious);
	}

	//播放定时计数器
	class Counter implements Runnable{
		/**
		 * Uptime deadline in milliseconds.
		 */
		long timeout;
		/**
		 * Scheduled time of the next tick; it starts at 0, so the first run always resyncs to the
		 * current clock.
		 */
		long now;
		public Counter(long timeout) {
			super();
			this.timeout = timeout;
		}

		@Override
		public void run() {
			// When the clock has run more than a second past the scheduled tick, the schedule
			// resyncs to now; otherwise ticks stay one second apart via postAtTime. The label
			// shows whole minutes and seconds left: 125000 ms remaining gives 125 s and "2:05".
			// Once the deadline passes, the counter clears itself and stops.
			long now = SystemClock.uptimeMillis();
			if (now > this.now + 1000) {
				this.now = now;
			}
			if (timeout > this.now) {
				this.now += 1000;
				int total = (int)((timeout-now)/1000);
				mTimerView.setText(String.format("%d:%02d", total/60,total%60));
				mHandler.postAtTime(this, this.now);
			}else {
				mCounter = null;
			}	
		}
	}

	//点击全局播放列表
	private void promptListDialog() {
		// Title-less dialog on a transparent background, showing the current audio's cover, names
		// and credits. Without a player it opens empty and has no click handlers.
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		d.setContentView(R.layout.dialog_play_list);
		d.show();
		ImageView iv = (ImageView) d.findViewById(R.id.iv_cover);
		TextView albumName = (TextView) d.findViewById(R.id.tv_album);
		TextView nameView = (TextView) d.findViewById(R.id.tv_name);
		TextView author = (TextView) d.findViewById(R.id.tv_author);
		TextView reader = (TextView) d.findViewById(R.id.tv_reader);
		String picUrl = null;
		if (mPlayer != null) {
			Audio au = mPlayer.getAudio();
			if (au.album != null) {
				picUrl = au.album.cover;
				albumName.setText(au.album.name);
				if (TextUtils.isEmpty(au.album.writers)) {
					author.setText("未知");
				} else {
					author.setText(au.album.writers);
				}
				if (TextUtils.isEmpty(au.album.readers)) {
					reader.setText("未知");
				} else {
					reader.setText(au.album.readers);
				}
			}
			nameView.setText(au.name);
			ImageLoader.getInstance().displayImage(picUrl,iv);
			// One listener serves all five items. Add passes the audio to PickCollectionActivity
			// through its static sAudios field before starting it; list opens PlayListActivity.
			// Every tapped item, including those without a case, dismisses the dialog.
			View.OnClickListener l = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.tv_add:// 添加到收藏夹
						if (mPlayer != null) {
							ArrayList<Audio> items = new ArrayList<>();
							items.add(mPlayer.getAudio());
							PickCollectionActivity.sAudios = items;
							Intent it = new Intent(PlayerActivity.this,PickCollectionActivity.class);
							startActivity(it);
						}
						break;
					case R.id.ll_list:// 进入播放列表
						Intent it = new Intent(PlayerActivity.this,PlayListActivity.class);
						startActivity(it);
						break;
					}
					d.dismiss();
				}
			};
			d.findViewById(R.id.tv_add).setOnClickListener(l);
			d.findViewById(R.id.tv_share).setOnClickListener(l);
			d.findViewById(R.id.ll_list).setOnClickListener(l);
			d.findViewById(R.id.ll_show).setOnClickListener(l);
			d.findViewById(R.id.ll_author).setOnClickListener(l);
		}
	}

	//点击下面的定时器
	private void promptTimer() {
		// Built once and reused; its buttons route to this activity's onClick, which maps their
		// ids to setTimer values.
		if (mTimerDialog == null) {
			Dialog d = Utils.createBottomSlideDialog(this);
			d.setContentView(R.layout.dialog_timer);

			mTimerDialog = d;
			d.findViewById(R.id.tv_current).setOnClickListener(this);
			d.findViewById(R.id.tv_10).setOnClickListener(this);
			d.findViewById(R.id.tv_30).setOnClickListener(this);
			d.findViewById(R.id.tv_60).setOnClickListener(this);
			d.findViewById(R.id.tv_120).setOnClickListener(this);
			d.findViewById(R.id.tv_none).setOnClickListener(this);
		}
		mTimerDialog.show();
	}

	//点击评分栏
	private void promptRateDialog() {
		// Built once and reused; each star option submits its score and closes the dialog, and
		// close only dismisses.
		if (mRateDialog == null) {
			Dialog d = Utils.createBottomSlideDialog(this);
			d.setContentView(R.layout.dialog_rate);
			mRateDialog = d;
			View.OnClickListener l = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.ll_rate1:
							submitRate(1);
							mRateDialog.dismiss();
							break;
						case R.id.ll_rate2:
							submitRate(2);
							mRateDialog.dismiss();
							break;
						case R.id.ll_rate3:
							submitRate(3);
							mRateDialog.dismiss();
							break;
						case R.id.ll_rate4:
							submitRate(4);
							mRateDialog.dismiss();
							break;
						case R.id.ll_rate5:
							submitRate(5);
							mRateDialog.dismiss();
							break;
						case R.id.tv_close:
							mRateDialog.dismiss();
							break;
					}
				}
			};
			d.findViewById(R.id.ll_rate1).setOnClickListener(l);
			d.findViewById(R.id.ll_rate2).setOnClickListener(l);
			d.findViewById(R.id.ll_rate3).setOnClickListener(l);
			d.findViewById(R.id.ll_rate4).setOnClickListener(l);
			d.findViewById(R.id.ll_rate5).setOnClickListener(l);
			d.findViewById(R.id.tv_close).setOnClickListener(l);
		}
		mRateDialog.show();
	}
	//提交评分，成功后点亮rate颗星
	private void submitRate(final int rate){
		// Stars change only after the server accepts the score and only if the same audio is still
		// current.
		final int id = mPlayer.getAudio().id;
		String url = String.format("https://api.audioapp.example/api/v3/listeners/audios/%d/rate", id);
		JSONObject params = Utils.createParams("rate",rate);
		Network.post(url, params, new Callback() {
			
			@Override
			public void onResponse(JSONObject resp,
					Map<String, String> headers, VolleyError error) {
				if (error == null && mPlayer != null && mPlayer.getAudio().id == id) {
					setRate(rate);
				}
			}
		});
	}
	//评分点亮rate颗星
	private void setRate(int rate){
		// Lights the first rate stars: rate 3 turns children 0 to 2 white and 3 to 4 gray, 0 grays
		// all five, and values above 5 light all five.
		for (int i = 0; i < 5; i++) {
			ImageView child = (ImageView) mRateBar.getChildAt(i);
			if (i < rate) {
				child.setImageResource(R.drawable.star_white);
			}else {
				child.setImageResource(R.drawable.star_gray);
			}
		}
	}
}

/*
 * Runs playback as a bound Android service: it owns the current Player, starts it, and reacts to
 * its callbacks. Clients bind through LocalBinder, set the playing album, then call setPlayer and
 * prepare; onPrepared starts playback once audio focus is granted. onPlayChange then drives the
 * notification, the foreground state, the upload of played time and the move to the next track.
 * Audio focus, phone calls and the media session can stop or resume the same player, and they
 * share the isDisturbed flag. The sleep timer and the delayed upload are both posted on the shared
 * App.sHandler.
 */
package net.brarerio.ghostworld.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Album;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.play.PlayerActivity;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.Utils;

/**
 * Acts as the PlayerCallback that setPlayer registers on each new Player, so the player's
 * prepared, error and play-state events arrive here.
 */
public class PlayerService extends Service implements PlayerCallback {

  public static final String ACTION_PREVIOUS = "net.brarerio.ghostworld.action.PREVIOUS";
  public static final String ACTION_NEXT = "net.brarerio.ghostworld.action.NEXT";
  public static final String ACTION_PLAY = "net.brarerio.ghostworld.action.PLAY";

  /**
   * Used by startForeground and by every NotificationManager.notify call, so each update replaces
   * the single player notification.
   */
  public static final int NOTIFY_ID = 1;

  /**
   * a local binder
   */
  public static class LocalBinder extends Binder {
    private PlayerService mService;

    public LocalBinder(PlayerService service) {
      mService = service;
    }

    /**
     * A client in the same process casts the IBinder from onBind to LocalBinder and calls this to
     * reach the service object directly.
     */
    public PlayerService getService() {
      return mService;
    }
  }

  /**
   * Sleep timer: a timeout of 0 means stop when the current track ends, and it is never posted.
   * Any other timeout becomes an absolute uptime deadline for Handler.postAtTime. For example,
   * uptime 5000 with a timeout of 60000 gives a time of 65000.
   */
  public class Timer implements Runnable {

    public long time;

    public Timer(long timeoutMs) {
      if (timeoutMs == 0L) {
        time = 0L;
      } else {
        time = SystemClock.uptimeMillis() + timeoutMs;
      }
    }

    @Override
    public void run() {
      // Clears mTimer before the callback runs, so a TimerCallback that calls getTimer sees that
      // no timer is left.
      if (null != mPlayer) {
        mPlayer.stop();
      }
      mTimer = null;
      if (null != mTimerCallback) {
        mTimerCallback.onTimerEvent();
      }
    }

  }

  private LocalBinder mBinder;
  private Player mPlayer;
  private PlayerServiceCallback mCallback;
  private TimerCallback mTimerCallback;
  private Timer mTimer;
  private Notification mNotification;
  private MediaSessionCompat mMediaSession;
  /**
   * -1 means no album; playSibling and the auto-advance in onPlayChange both do nothing while it
   * holds -1.
   */
  private int mPlayingAlbum = -1;
  /**
   * The delayed upload and the timer are posted here and cancelled with removeCallbacks on this
   * same handler.
   */
  private Handler mHandler;

  @Override
  public void onCreate() {
    super.onCreate();
    // The call-state listener registered here is removed again in onDestroy.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    mManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    mBinder = new LocalBinder(this);
    mHandler = App.sHandler;
    createMediaSession();
  }

  @Override
  public void onDestroy() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    mMediaSession.release();
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }


  public Player getPlayer() {
    return mPlayer;
  }

  /**
   * 将播放器设置到服务中
   */
  public void setPlayer(Player player) {
    // The outgoing player is stopped, released and unregistered first, so none of its late events
    // reach this service as if they came from the new player.
    if (null != mPlayer) {
      mPlayer.stop();
      mPlayer.release();
      mPlayer.unregisterCallback(this);
      mHandler.removeCallbacks(mPlayedTimeUploader);
      // Uploads the outgoing track's amount right away, because the delayed upload for it was just
      // cancelled.
      mPlayer.getAudio().uploadAmount();
    }
    mPlayer = player;
    if (null != mPlayer) {
      mPlayer.registerCallback(this);
      Utils.savePlayingAudio(App.sApp, player.getAudio());
      // History records whatever mPlayingAlbum holds now, so the album must be set before the
      // player.
      Utils.savePlayHistory(player.getAudio(), mPlayingAlbum);
    }
  }

  /**
   * Used by callers that replaced the player themselves; playSibling calls the callback on its
   * own.
   */
  public void notifyPlayerChanged() {
    if (null != mCallback) {
      mCallback.onPlayerChange(mPlayer);
    }
  }

  public int getPlayingAlbum() {
    return mPlayingAlbum;
  }

  public void setPlayingAlbum(int album) {
    mPlayingAlbum = album;
    Utils.savePlayingAlbum(this, album);
  }

  private void createMediaSession() {
    mMediaSession = new MediaSessionCompat(this, "MediaSession");
    mMediaSession.setCallback(
        new MediaSessionCompat.Callback() {
          @Override
          public boolean onMediaButtonEvent(Intent intent) {
            KeyEvent k = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-up events act, so a single press toggles once; both branches return true,
            // so every media button event counts as handled.
            if (k.getAction() == KeyEvent.ACTION_UP) {
              switch (k.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                  Log.w("MS", "PLAY_PAUSE");
                  Player player = getPlayer();
                  if (player != null) {
                    // STATE_STOPPED plays only when audio focus is granted; STATE_PLAYING stops.
                    // Other states are ignored.
                    if (player.getState() == Player.STATE_STOPPED &&
                        requestAudioFocus()) {
                      player.play();
                    } else if (player.getState() == Player.STATE_PLAYING) {
                      player.stop();
                    }
                  }
                  break;
              }
              return true;
            }
            return true;
          }
        });
    mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                           MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mMediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
    mMediaSession.setActive(true);
  }

  /**
   * Saves the list as comma-joined ids; for example, ids 3, 5 and 8 become "3,5,8". A null or
   * empty list stores null.
   */
  public void setPlayingAlbum(ArrayList<Audio> list) {
    SharedPreferences sp = Utils.getAccountSp(this);
    String listStr = null;

    if (null != list && list.size() > 0) {
      StringBuilder sb = new StringBuilder();
      for (Audio audio : list) {
        sb.append(audio.id).append(",");
      }
      // Cuts off the trailing comma left by the loop.
      listStr = sb.substring(0, sb.length() - 1);
    }

    String str = sp.getString("playlist", null);
    // Writes to preferences only when the stored string differs.
    if (!TextUtils.equals(str, listStr)) {
      SharedPreferences.Editor editor = sp.edit();
      editor.putString("playlist", listStr);
      editor.apply();
    }

    // Sets the album to -2; since that is not -1, playSibling and auto-advance will look up ids
    // for -2 through Utils.getAudioIdsOfAlbum.
    setPlayingAlbum(-2);
  }

  public void setCallback(PlayerServiceCallback cb) {
    mCallback = cb;
  }

  public void setTimerCallback(TimerCallback cb) {
    mTimerCallback = cb;
  }

  @Override
  public void onPrepared(String mime, long position, long durationUs) {
    // Preparing leads straight into playback, but only if focus is granted.
    if (null != mPlayer && requestAudioFocus()) {
      mPlayer.play();
    }
  }

  @Override
  public void onError(String error) {
    stopForeground();
  }

  @Override
  public void onBuffering(boolean buffering) {
  }

  /**
   * Switches to the previous or next audio of the playing album and returns true if a new player
   * was started. It returns false when there is no album, no ids or no sibling in that direction.
   */
  public boolean playSibling(Audio audio, boolean next) {
    if (mPlayingAlbum != -1) {
      int ids[] = Utils.getAudioIdsOfAlbum(mPlayingAlbum);
      if (null != ids) {
        // Searches from the end; if the audio is missing, i ends at -1.
        int i = ids.length - 1;
        while (i >= 0) {
          if (audio.id == ids[i]) {
            break;
          }
          i--;
        }
        audio = null;
        // Example with ids [4,7,9]: audio 7 with next plays 9, and without next plays 4. Audio 9
        // with next finds nothing, so the method returns false. Audio 2 is not in the list, so it
        // plays 4 whichever way is asked.
        if (i < 0) {
          audio = Audio.readLocal(ids[0]);
        } else if (i > 0 && !next) {
          audio = Audio.readLocal(ids[i - 1]);
        } else if (i < ids.length - 1 && next) {
          audio = Audio.readLocal(ids[i + 1]);
        }
        if (null != audio) {
          Player player = new Player(audio);
          setPlayer(player);
          // Only prepares; onPrepared then starts playback.
          player.prepare();
          if (null != mCallback) {
            mCallback.onPlayerChange(player);
          }
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void onPlayChange(boolean playing) {
    if (playing) {
      // Fetching the notification first ensures the lazily built notification exists before
      // setupNotification edits it.
      Notification n = getNotification();
      Audio audio = mPlayer == null ? null : mPlayer.getAudio();

      // Cancels any pending upload, since playback has resumed.
      mHandler.removeCallbacks(mPlayedTimeUploader);
      setupNotification(audio);
      setNotifyPlaying(true);
      startForeground(NOTIFY_ID, n);

      // Every start of playback releases the media session and builds a fresh, active one that
      // handles buttons.
      mMediaSession.setActive(false);
      mMediaSession.setFlags(0);
      mMediaSession.setCallback(null);
      mMediaSession.release();
      mMediaSession = null;
      createMediaSession();
    } else {
      mHandler.removeCallbacks(mPlayedTimeUploader);
      // Played time is uploaded 10 seconds after playback stops, unless playback restarts or the
      // player is replaced first.
      mHandler.postDelayed(mPlayedTimeUploader, 10000);
      // Only a track that ended naturally with an album set may advance; any other stop just
      // leaves the foreground state.
      if (null != mPlayer && mPlayer.isEnded() && mPlayingAlbum != -1) {

        // A timer with time 0 means stop after this track, so the album does not advance.
        if (mTimer != null && mTimer.time == 0L) {
          mTimer = null;
          stopForeground();
          // While isDisturbed is set, focus is kept, so the focus listener can resume playback
          // when focus returns.
          if (!isDisturbed) {
            mManager.abandonAudioFocus(mFocusChangeListener);
          }
          if (mTimerCallback != null) {
            mTimerCallback.onTimerEvent();
          }
        } else {
          Audio audio = mPlayer.getAudio();
          // If there is no next track, playback ends here.
          if (!playSibling(audio, true)) {
            if (!isDisturbed) {
              mManager.abandonAudioFocus(mFocusChangeListener);
            }
            stopForeground();
          }
        }

      } else {
        stopForeground();
        if (!isDisturbed) {
          mManager.abandonAudioFocus(mFocusChangeListener);
        }
      }
    }
  }

  /**
   * Shows the play icon and re-posts the notification, then leaves the foreground state. Passing
   * false keeps the notification on screen.
   */
  private void stopForeground() {
    setNotifyPlaying(false);
    if (null != mNotification) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      nm.notify(NOTIFY_ID, mNotification);
    }
    stopForeground(false);
  }

  /**
   * Fills in the name, album and cover. Each edit is skipped while mNotification is null.
   */
  private void setupNotification(Audio audio) {

    Album album = null;

    if (audio != null) {
      album = audio.album;
      if (null != mNotification) {
        mNotification.contentView.setTextViewText(R.id.tv_name, audio.name);
      }
    } else {
      if (null != mNotification) {
        mNotification.contentView.setTextViewText(R.id.tv_name, null);
      }
    }
    if (album != null) {
      if (null != mNotification) {
        mNotification.contentView.setTextViewText(R.id.tv_album, album.name);
      }
      // The cover loads asynchronously: the launcher icon is shown while it loads, and the
      // notification is re-posted once the bitmap arrives. A failure leaves the placeholder.
      ImageLoader.getInstance().loadImage(album.cover, new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
          if (null != mNotification) {
            mNotification.contentView.setImageViewResource(R.id.iv_cover,
                                                           R.mipmap.ic_launcher);
          }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          if (null != mNotification) {
            mNotification.contentView.setImageViewBitmap(R.id.iv_cover, loadedImage);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIFY_ID, mNotification);
          }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
      });
    } else {
      if (null != mNotification) {
        mNotification.contentView.setTextViewText(R.id.tv_album, null);
        mNotification.contentView.setImageViewResource(R.id.iv_cover,
                                                       R.mipmap.ic_launcher);
      }
    }
  }

  private void setNotifyPlaying(boolean playing) {
    if (null != mNotification) {
      if (playing) {
        mNotification.contentView.setImageViewResource(R.id.iv_play,
                                                       R.drawable.button_pause_icon);
      } else {
        mNotification.contentView.setImageViewResource(R.id.iv_play,
                                                       R.drawable.button_play_icon);
      }
    }
  }

  /**
   * Built once and then reused; every later change edits its contentView in place.
   */
  public Notification getNotification() {
    if (null != mNotification) {
      return mNotification;
    }

    RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notify);
    Intent intent = new Intent(this, PlayerActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi;
    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the activity with this one.
    pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    rv.setOnClickPendingIntent(R.id.iv_cover, pi);
    rv.setOnClickPendingIntent(R.id.ll_content, pi);

    // The three broadcasts share request code 0 but have different actions, so each gets its own
    // PendingIntent; RemoteViewsBroadcastReceiver checks these same actions.
    pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PREVIOUS), 0);
    rv.setOnClickPendingIntent(R.id.iv_previous, pi);

    pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PLAY), 0);
    rv.setOnClickPendingIntent(R.id.iv_play, pi);


    pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_NEXT), 0);
    rv.setOnClickPendingIntent(R.id.iv_next, pi);

    Notification.Builder builder = new Notification.Builder(this)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(getString(R.string.app_name))
        .setContent(rv)
        .setAutoCancel(false);

    mNotification = builder.build();

    return mNotification;
  }

  /**
   * Cancels any pending timer and then sets a new one. A negative timeout leaves no timer and
   * passes that value to onTimerSet. A timeout of 0 creates an unposted end-of-track timer, and
   * onTimerSet receives 0. Otherwise onTimerSet receives the absolute deadline.
   */
  public void setTimeout(long timeoutMs) {
    if (mTimer != null) {
      mHandler.removeCallbacks(mTimer);
    }
    mTimer = null;
    if (timeoutMs < 0) {
      if (null != mTimerCallback) {
        mTimerCallback.onTimerSet(timeoutMs);
      }
    } else {
      mTimer = new Timer(timeoutMs);
      if (mTimer.time != 0) {
        mHandler.postAtTime(mTimer, mTimer.time);
      }
      if (null != mTimerCallback) {
        mTimerCallback.onTimerSet(mTimer.time);
      }
    }
  }

  public Timer getTimer() {
    return mTimer;
  }

  private AudioManager mManager;
  private boolean isDisturbed;

  /**
   * Requests lasting focus on the music stream and reports only whether it was granted.
   */
  public boolean requestAudioFocus() {
    int result = mManager.requestAudioFocus(mFocusChangeListener,
                                            AudioManager.STREAM_MUSIC,
                                            AudioManager.AUDIOFOCUS_GAIN);
    return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  AudioManager.OnAudioFocusChangeListener mFocusChangeListener =
      new AudioManager.OnAudioFocusChangeListener() {
        // Stream volume from before ducking, or -1 when none is saved.
        private int mVolume = -1;

        public void onAudioFocusChange(int focusChange) {
          if (mPlayer == null) {
            isDisturbed = false;
          } else {
            // Full and transient losses both stop playback; isDisturbed is set only if the player
            // was playing, which marks it for resume.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
              if (mPlayer.getState() == Player.STATE_PLAYING) {
                isDisturbed = true;
                mPlayer.stop();
              } else {
                isDisturbed = false;
              }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
              if (mPlayer.getState() == Player.STATE_PLAYING) {
                isDisturbed = true;
                mPlayer.stop();
              } else {
                isDisturbed = false;
              }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
              if (mPlayer.getState() == Player.STATE_PLAYING) {
                // Ducking lowers the volume one step and remembers the old level; for example,
                // volume 10 drops to 9 and 10 is saved.
                mVolume = mManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                            AudioManager.ADJUST_LOWER,
                                            0);
                isDisturbed = true;
              } else {
                isDisturbed = false;
              }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
              // On regaining focus, the volume is restored only if it is still below the saved
              // level, so a level the user raised meanwhile is kept. Playback then resumes if it
              // is stopped.
              if (isDisturbed) {
                if (mVolume != -1) {
                  int volume = mManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                  if (volume < mVolume) {
                    mManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                             mVolume,
                                             0);
                  }
                  mVolume = -1;
                }
                isDisturbed = false;
                if (mPlayer.getState() == Player.STATE_STOPPED) {
                  mPlayer.play();
                }
              }
            }
          }
        }
      };


  private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      // When a call ends, playback resumes only if a focus loss had stopped it and focus is
      // granted again.
      if (state == TelephonyManager.CALL_STATE_IDLE) {
        if (mPlayer != null && mPlayer.getState() == Player.STATE_STOPPED) {
          if (isDisturbed) {
            if (requestAudioFocus()) {
              mPlayer.play();
            }
          }
        }
      }
    }
  };

  private Runnable mPlayedTimeUploader = new Runnable() {
    @Override
    public void run() {
      // Uploads happen only when an account other than the default one is active.
      if (AccountTab.sAccountId != Constants.DEFAULT_ACCOUNT_ID) {
        Audio audio = mPlayer.getAudio();
        audio.uploadAmount();
      }
    }
  };

}

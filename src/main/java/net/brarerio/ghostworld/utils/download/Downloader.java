/*
 * Downloads audio files over HTTP, one worker thread per audio, while a static registry keyed by
 * audio id caps how many run at once. download starts a worker when a slot is free; run sends a
 * GET, resuming with a Range header when a partial file exists, streams bytes to the file and
 * broadcasts progress. onFinish stores the outcome in the audio record, frees the slot and, unless
 * stopped, starts the next queued audio, so downloads proceed as a chain.
 */
package net.brarerio.ghostworld.utils.download;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.norroro.network.volley.Network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.data.DbHelper;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.MyLogger;
import net.brarerio.ghostworld.utils.NetworkMonitor;
import net.brarerio.ghostworld.utils.Utils;

public class Downloader implements Runnable
{
	public static final String ACTION_CHANGE = "net.brarerio.ghostworld.download.ACTION_CHANGE";

	public static final String ACTION_UPDATE = "net.brarerio.ghostworld.download.ACTION_UPDATE";

	private static final String TAG = "Downloader";

	/** 下载中 */
	public static final int RUNNING = 0;
	/** 下载成功 */
	public static final int SUCCESS = 1;
	/** 用户取消 */
	public static final int CANCEL = 2;
	/** 停止 */
	public static final int STOP = 3;
	/** 连接失败 */
	public static final int ERROR_CONNECTION = -1;
	/** 网络问题 */
	public static final int ERROR_NETWORK = -2;
	/** 文件出错 */
	public static final int ERROR_FILE = -3;

	public static final int MAX_PARALLEL_DOWNLOAD = 1;

	/** 连接和读取的超时时间 */
	private static final int TIMEOUT = 10000;

	/**
	 * One entry per running download; its size is compared with MAX_PARALLEL_DOWNLOAD before any
	 * start.
	 */
	private static final SparseArray<Downloader> DOWNLOADERS = new SparseArray<Downloader>();

	public int id;
	public int mTotal;
	public int mProgress;

	/**
	 * 0 while running, else CANCEL or STOP; volatile because other threads write it while the
	 * worker loop reads it.
	 */
	private volatile int mAbortFlag;

	private int mResultCode = RUNNING;

	private String mUrl;

	private File mFile;

	/**
	 * When true, the request asks only for bytes past the file's current length and the file is
	 * opened for appending.
	 */
	private boolean toAppend;

	public Downloader(String url, File output, boolean toAppend)
	{
		mUrl = url;
		mFile = output;
		this.toAppend = toAppend;
	}

	@Override
	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		HttpURLConnection conn = null;
		boolean needClose = false;
		OutputStream os = null;

		// An abort set before the thread ran ends it without any network request.
		if (mAbortFlag != 0)
		{
			onFinish(mAbortFlag, mFile);
			MyLogger.e(TAG, "已停止 " + mAbortFlag);
			return;
		}

		MyLogger.d(TAG, id+" Download start");

		try
		{
			URL u = new URL(mUrl);
			conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("GET");
			conn.addRequestProperty("Api-Token", Network.getToken());

			if (mFile != null && toAppend)
			{
				conn.addRequestProperty("Range",
						String.format("bytes=%d-", mFile.length()));
				// Progress starts from the bytes on disk; e.g. a 3000-byte file sends
				// "bytes=3000-" and counts from 3000.
				mProgress = (int) mFile.length();
			}

			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			// GET请求
			final int code = conn.getResponseCode();
			// 可以接受206，206为断点续传
			if (code >= 200 && code <= 299)
			{
				// Checked again because connecting can block up to the timeout.
				if (mAbortFlag != 0)
				{
					onFinish(mAbortFlag, mFile);
					return;
				}

				mTotal = conn.getContentLength();
				if (code == 206)
				{
					// For 206 the length after '/' is the whole file size: "bytes 3000-9999/10000"
					// gives 10000, where Content-Length would be 7000.
					String range = conn.getHeaderField("Content-Range");
					if (range != null)
					{
						int index = range.indexOf('/');
						if (index != -1)
						{
							String len = range.substring(index + 1);
							mTotal = "*".equals(len) ? 0 : Integer.parseInt(len); // "*": unknown, as size 0
						}
					}
				}
				MyLogger.d(TAG, id+" Connected " + mTotal);
				onConnected();

				InputStream is = conn.getInputStream();
				// A 200 reply to a resume ignored the range and sends the whole file, so the bytes
				// already on disk are passed over.
				if (code == 200)
				{
					is.skip(mProgress);
				}
				if (mFile != null)
				{
					os = new FileOutputStream(mFile, toAppend);
				}
				else
				{
					os = new ByteArrayOutputStream();
				}
				needClose = true;

				byte[] buf = new byte[512];
				long time = SystemClock.uptimeMillis();

				for (int len = is.read(buf); len > 0; len = is.read(buf))
				{
					// Once aborted, a chunk is not written: a new download may own the file already.
					if (mAbortFlag == 0)
						os.write(buf, 0, len);
					mProgress += len;
					if (SystemClock.uptimeMillis() - time > 600)
					{
						time = SystemClock.uptimeMillis();
						notifyProgress(mProgress, mTotal);
						MyLogger.d(TAG,
								String.format("%d/%d", mProgress, mTotal));
					}

					// Returning here still closes the output in the finally block, because
					// needClose is true.
					if (mAbortFlag != 0)
					{
						onFinish(mAbortFlag, mFile);
						MyLogger.e(TAG, "已停止 " + mAbortFlag);
						return;
					}
				}

				os.close();
				needClose = false;

				if (mFile != null)
				{
					onFinish(SUCCESS, mFile);
				}
				else
				{
					onFinish(SUCCESS, ((ByteArrayOutputStream) os).toByteArray());
				}

				is.close();
			}
			else
			{
				onFinish(ERROR_CONNECTION, null);
				MyLogger.e(TAG, "连接失败");
			}
		}
		catch (IOException e)
		{
			// Exceptions from java.net, such as timeouts or unknown hosts, count as network
			// errors; others, e.g. java.io.FileNotFoundException, as file errors.
			if (e.getClass().getName().startsWith("java.net"))
			{
				onFinish(ERROR_NETWORK, e);
			}
			else
			{
				onFinish(ERROR_FILE, e);
			}
			MyLogger.e(TAG, "下载失败", e);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
			if (needClose)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Records the result in the audio row, releases the registry slot, chains to the next download
	 * and broadcasts ACTION_CHANGE. Error results store a reason and raise the failure count,
	 * which findNext uses to skip audios at 5 or more.
	 */
	private void onFinish(int resultCode, Object obj)
	{
		Audio audio = Audio.readLocal(id);
		mResultCode = resultCode;
		String error = null;
		switch (resultCode)
		{
		case Downloader.ERROR_FILE:
			error = "File";
			break;
		case Downloader.ERROR_NETWORK:
			error = "Network";
			break;
		case Downloader.ERROR_CONNECTION:
			error = "Connection";
			break;
		case Downloader.SUCCESS:
			File file = (File) obj;
			if (audio != null)
			{
				// The size is set to the real file length so that download equals size and the
				// audio no longer counts as unfinished.
				if (audio.size != file.length())
				{
					audio.setSize((int) file.length());
				}
				if (audio.download != audio.size)
				{
					audio.setDownload(audio.size);
				}
			}
			MyLogger.d(TAG, id+" Finish " + file.length());
			break;
		case Downloader.CANCEL:
			MyLogger.d(TAG, id+" Finish cancel");
			// A cancelled or stopped download keeps its bytes on disk; recording that length lets
			// the next start resume from it.
			file = mFile;
			if (audio != null && audio.download != file.length())
				audio.setDownload((int) file.length());
			break;
		case Downloader.STOP:
			MyLogger.d(TAG, id+" Finish stop");
			file = mFile;
			if (audio != null && audio.download != file.length())
				audio.setDownload((int) file.length());
			break;
		}
		if (error != null)
		{
			if (audio != null)
			{
				audio.setFailure(error);
				int fc = audio.getFailureCount();
				audio.setFailureCount(fc + 1);
			}
			MyLogger.d(TAG, id+" Error " + error);
		}
		// Removed before findNext so the freed slot lets download(a) start within
		// MAX_PARALLEL_DOWNLOAD. A stopped download's entry may be a newer one's by now, which stays.
		if (DOWNLOADERS.get(id) == this)
			DOWNLOADERS.remove(id);

		// A stop ends the chain, whatever the result; CANCEL and errors move on to the next audio.
		if (mAbortFlag != STOP)
		{
			Audio a = findNext(id);
			if (a != null)
			{
				download(a);
			}
			else
			{
				MyLogger.w(TAG, "Download's stopped");
			}
		}

		Intent intent = new Intent(ACTION_CHANGE);
		intent.putExtra(Constants.AUDIO, id);
		LocalBroadcastManager.getInstance(App.sApp).sendBroadcast(intent);
	}

	private void onConnected()
	{
		Audio audio = Audio.readLocal(id);
		if (audio != null)
		{
			if (audio.size != mTotal)
			{
				audio.setSize(mTotal);
			}
			if (audio.download != mProgress)
			{
				audio.setDownload(mProgress);
			}
		}
		Intent intent = new Intent(ACTION_CHANGE);
		intent.putExtra(Constants.AUDIO, id);
		LocalBroadcastManager.getInstance(App.sApp).sendBroadcast(intent);
	}

	private void notifyProgress(int progress, int total)
	{
		Intent intent = new Intent(ACTION_UPDATE);
		intent.putExtra(Constants.AUDIO, id);
		intent.putExtra(Constants.PROGRESS, progress);
		intent.putExtra(Constants.SIZE, total);
		LocalBroadcastManager.getInstance(App.sApp).sendBroadcast(intent);
	}

	public int getResultCode()
	{
		return mResultCode;
	}

	/**
	 * Only flags the worker; at its next check it ends and reports CANCEL, which still moves on to
	 * the next audio.
	 */
	public void cancel()
	{
		mAbortFlag = CANCEL;
	}

	/**
	 * Like cancel, but onFinish starts nothing after it.
	 */
	public void stop()
	{
		mAbortFlag = STOP;
	}

	public static int getDownloadingCount()
	{
		return DOWNLOADERS.size();
	}

	/**
	 * Marks the audio as queued and aligns its recorded progress with the file on disk. A worker
	 * starts only if none runs for this id, a slot is free, the audio is unfinished and a network
	 * is available; otherwise it stays queued for findNext. E.g. size 5000 with a 5000-byte file
	 * starts nothing.
	 */
	public static void download(Audio a)
	{
		// 1 表示下载中状态
		if (a.state != Audio.STATE_DOWNLOAD)
		{
			a.setState(Audio.STATE_DOWNLOAD);
		}

		File f = FilePool.getFileById(a.albumId, a.id);
		if (a.download != f.length())
		{
			a.setDownload((int) f.length());
		}

		if (DOWNLOADERS.get(a.id) == null
				&& DOWNLOADERS.size() < MAX_PARALLEL_DOWNLOAD
				&& (a.download <= 0 || a.download != a.size)
				&& NetworkMonitor.getNetworkType(App.sApp) != -1)
		{
			Downloader d = new Downloader(a.url, f, f.exists());
			d.id = a.id;
			DOWNLOADERS.put(d.id, d);
			new Thread(d).start();
		}
	}

	/**
	 * Picks the next queued, unfinished audio of the current account that no worker is running:
	 * fewest failures first, then the id closest to current. E.g. current 10 with candidates 8 and
	 * 11, both without failures, returns 11. Size 0 also counts as unfinished; null when none
	 * qualifies.
	 */
	public static Audio findNext(int current)
	{
		SQLiteDatabase db = DbHelper.getDb(App.sApp);
		Cursor c = db
				.rawQuery(
						"select audio.* from audio"
								+ " left join account_audio on audio.id = account_audio.audio_id"
								+ " where account_id = ? and state = ?"
								+ " and (download < size or size = 0)"
								+ " and failure_count < 5"
								+ " order by failure_count asc, abs(id - ?) asc",
						new String[] { String.valueOf(AccountTab.sAccountId),
								String.valueOf(Audio.STATE_DOWNLOAD),
								String.valueOf(current) });
		Audio found = null;
		while (c.moveToNext())
		{
			int id = c.getInt(0);
			if (DOWNLOADERS.get(id) == null)
			{
				found = new Audio(c);
				break;
			}
		}
		c.close();
		return found;
	}

	/**
	 * Resetting the state first keeps findNext from choosing this audio again; the returned
	 * downloader is null when none was running.
	 */
	public static Downloader cancelDownload(Audio a)
	{
		// 0 表示未下载状态
		a.setState(Audio.STATE_DEFAULT);
		Downloader d = DOWNLOADERS.get(a.id);
		if (d != null)
		{
			d.cancel();
		}
		return d;
	}

	public static void stopAllDownloads()
	{
		// Keys are copied first because removing from a SparseArray while indexing it would shift
		// later entries.
		LinkedHashSet<Integer> keys = new LinkedHashSet<Integer>();
		for (int i = 0; i < DOWNLOADERS.size(); i++)
		{
			keys.add(DOWNLOADERS.keyAt(i));
		}
		for (int key : keys)
		{
			Downloader d = DOWNLOADERS.get(key);
			if (d != null)
			{
				d.stop();
			}
			// Slots are freed at once, before the stopped workers finish; their onFinish then
			// leaves any newer entry in place and starts nothing.
			DOWNLOADERS.remove(key);
		}
	}

	/**
	 * Resets failure counts so audios excluded by findNext's failure limit become eligible again,
	 * then starts queued audios up to the slot limit; later ones follow through the chain in
	 * onFinish.
	 */
	public static void startDownload()
	{
		ArrayList<Audio> audios = Utils.getDownloadings();
		if (audios.size() != 0)
		{
			MyLogger.d(TAG, "Start to download n=" + audios.size());
			for (Audio a : audios)
			{
				if (a.getFailureCount() > 0)
				{
					a.setFailureCount(0);
				}
			}
			for (Audio audio : audios)
			{
				if (DOWNLOADERS.size() >= MAX_PARALLEL_DOWNLOAD)
					break;
				Downloader.download(audio);
			}
		}
	}
}

/*
 * Loads an album's audio list and, for a signed-in account, its purchase status in parallel, then
 * hands the list to onFinished once both answers are in. Each response callback sets its own flag
 * and calls tryToFinish, which acts only when both flags are true. The default account skips the
 * status request by setting its flag at once. The audio JSON is parsed off the UI thread by an
 * AsyncTask. Callers override onFinished and then call load.
 */
package net.brarerio.ghostworld.utils;

import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;

import java.util.ArrayList;
import java.util.Map;

import net.brarerio.ghostworld.data.Album;
import net.brarerio.ghostworld.data.Audio;

import org.json.JSONObject;

public class AlbumLoader
{
	private ArrayList<Audio> mList;

	/**
	 * Stays null unless the status request succeeds and reports the album as purchased.
	 */
	private String mPurchaseDate;

	private int id;

	private int account;

	public AlbumLoader(int id, int account)
	{
		this.id = id;
		this.account = account;
	}

	public void load()
	{
		Network.request(String.format("https://app3.audioclub.example/api/v3/contents/album/%d", id),
				new Callback()
				{
					@Override
					public void onResponse(JSONObject json,
							Map<String, String> headers, VolleyError error)
					{
						// A failed album request still counts as answered, so onFinished then
						// receives a null list.
						if (error != null)
						{
							isGotAudioList = true;
							tryToFinish();
						}
						else
						{
							JSONObject o = json.optJSONObject("album");
							new AsyncTask<JSONObject, Object, ArrayList<Audio>>()
							{
								@Override
								protected ArrayList<Audio> doInBackground(
										JSONObject... params)
								{
									return Utils.getAudiosOfAlbum(params[0]);
								}

								@Override
								protected void onPostExecute(ArrayList<Audio> audios)
								{
									mList = audios;
									isGotAudioList = true;
									tryToFinish();
								}
							}.execute(o);
						}
					}
				});

		if (account == Constants.DEFAULT_ACCOUNT_ID)
		{
			isGotPurchaseState = true;
		}
		else
		{
			Network.requestSilently(
					String.format("https://app3.audioclub.example/api/v3/listeners/album/%d/purchase_status", id),
					new Callback()
					{
						@Override
						public void onResponse(JSONObject json,
								Map<String, String> headers, VolleyError error)
						{
							if (error == null)
							{
								JSONObject state = json
										.optJSONObject("purchase_status");
								if (state != null && state.optBoolean("purchased"))
								{
									mPurchaseDate = state.optString("date");
								}
							}
							isGotPurchaseState = true;
							tryToFinish();
						}
					});
		}
	}

	private boolean isGotAudioList;

	private boolean isGotPurchaseState;

	private void tryToFinish()
	{
		if (isGotPurchaseState && isGotAudioList)
		{
			// The purchase date, which may be null, is stored on the album of the first audio only
			// when the list is non-empty and the account is not the default one.
			if (mList != null && mList.size() > 0 && account != Constants.DEFAULT_ACCOUNT_ID)
			{
				Album a = mList.get(0).album;
				a.setPurchaseDate(mPurchaseDate, account);
			}
			onFinished(mList);
		}
	}

	public void onFinished(ArrayList<Audio> list)
	{
	}
}

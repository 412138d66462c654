/*
 * A navigation tab that shows a fixed HTML string in a WebView inside HomeActivity. The view is
 * inflated and loaded on the first onShow and reused afterwards. The title bar's back button
 * returns to the parent tab, and tapping a link asks for confirmation before opening the URL in an
 * external app.
 */
package net.brarerio.ghostworld.utils;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;

public class WebPageTab implements Tab, View.OnClickListener
{
	private HomeActivity mActivity;

	private View mContent;

	private Tab mParent;

	private String mTitle;

	private String mHtml;

	public WebPageTab(HomeActivity activity, Tab parent, String title, String html)
	{
		this.mActivity = activity;
		this.mParent = parent;
		this.mTitle = title;
		this.mHtml = html;
	}

	@Override
	public void onShow(HomeActivity activity)
	{
		if (mContent == null)
		{
			this.mActivity = activity;
			LayoutInflater inflater = activity.getLayoutInflater();
			mContent = inflater.inflate(R.layout.tab_web_page,
					activity.getContainerView(), false);
			WebView wv = (WebView) mContent.findViewById(R.id.wv);
			wv.getSettings();
			// Color 0 is fully transparent, letting the layout background show behind the page.
			wv.setBackgroundColor(0);
			wv.setWebViewClient(new MyWebViewClient());
			wv.loadData(mHtml, "text/html; charset=utf-8", "UTF-8");
		}
		// The parent tab must not be null, since its title is shown beside this one.
		activity.setPage(mContent, getTitle(), getParent().getTitle());
		// Set on every show so the shared back button reaches this tab's onClick.
		activity.getBackButton().setOnClickListener(this);
	}

	@Override
	public void onHide(HomeActivity activity)
	{

	}

	@Override
	public Tab getParent()
	{
		return mParent;
	}

	@Override
	public String getTitle()
	{
		return mTitle;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_title_button:
			mActivity.setTab(mParent);
			break;
		}
	}

	class MyWebViewClient extends WebViewClient
	{
		/**
		 * Returning true keeps the WebView from navigating; the URL is opened only if OK is tapped
		 * in the dialog.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url)
		{
			final Dialog d = Utils.createConfirmDialog(mActivity, null,
					"即将跳转到浏览器打开链接\n继续吗?");
			View.OnClickListener l = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					switch (v.getId())
					{
					case R.id.tv_ok:
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						mActivity.startActivity(intent);
						d.dismiss();
						break;
					case R.id.tv_cancel:
						d.dismiss();
						break;
					}
				}
			};
			d.findViewById(R.id.tv_ok).setOnClickListener(l);
			d.findViewById(R.id.tv_cancel).setOnClickListener(l);
			d.show();
			return true;
		}
	}
}

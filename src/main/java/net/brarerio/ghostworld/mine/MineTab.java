/*
 * Root "mine" page, offering entries for downloads, purchases, collection and favorites, plus a
 * history button. Each entry builds a new sub-tab with this tab as its parent and passes it to
 * HomeActivity.setTab. Every entry except downloads first passes through checkLogin. If no account
 * is signed in, checkLogin shows a dialog instead, and the entry opens nothing.
 */
package net.brarerio.ghostworld.mine;

import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.play.PlayHistoryActivity;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.Utils;

public class MineTab implements Tab, View.OnClickListener {

    private HomeActivity mActivity;
    private View mContent;


    @Override
    public void onShow(HomeActivity activity) {
        if (mContent == null) {
            mActivity = activity;
            LayoutInflater inflater = activity.getLayoutInflater();
            mContent = inflater.inflate(R.layout.tab_mine, activity.getContainerView(), false);
        }

        mContent.findViewById(R.id.tv_download).setOnClickListener(this);
        mContent.findViewById(R.id.tv_collection).setOnClickListener(this);
        mContent.findViewById(R.id.tv_favorite).setOnClickListener(this);
        mContent.findViewById(R.id.tv_purchase).setOnClickListener(this);

        activity.setPage(mContent, getTitle(), null);
        activity.getLeftButton().setImageResource(R.drawable.button_history);
        activity.getLeftButton().setVisibility(View.VISIBLE);
        activity.getLeftButton().setOnClickListener(this);
        activity.getRightButton().setVisibility(View.GONE);
    }

    @Override
    public void onHide(HomeActivity activity) {
        // Only the left button's listener is cleared, so that a later page does not route its
        // clicks here.
        activity.getLeftButton().setOnClickListener(null);
    }

    @Override
    public Tab getParent() {
        return null;
    }

    @Override
    public String getTitle() {
        return "我的";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_button_left: {
                Intent intent = new Intent(mActivity, PlayHistoryActivity.class);
                mActivity.startActivity(intent);
                break;
            }
            case R.id.tv_download:
                // Downloads are reachable without signing in.
                mActivity.setTab(new DownloadTab(mActivity, this));
                break;
            case R.id.tv_purchase: {
                if (checkLogin()) {
                    mActivity.setTab(new ExchangedTab(mActivity, this));
                }
                break;
            }
            case R.id.tv_collection: {
                if (checkLogin()) {
                    mActivity.setTab(new CollectionTab(mActivity, this));
                }
                break;
            }
            case R.id.tv_favorite: {
                if (checkLogin()) {
                    mActivity.setTab(new FavoriteTab(mActivity, this));
                }
                break;
            }
        }
    }

    /**
     * Returns true as soon as the account id differs from the default one. Otherwise it shows a
     * confirmation dialog and returns false, so the caller opens nothing. The dialog's result is
     * handled later in its own listener: the OK button, relabelled for signing in, dismisses the
     * dialog and calls setTab(3), while cancel only dismisses it.
     */
    private boolean checkLogin() {
        if (AccountTab.sAccountId != Constants.DEFAULT_ACCOUNT_ID) {
            return true;
        } else {
            final Dialog d = Utils.createConfirmDialog(mActivity, "尚未登录", "请登录后再试");
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.tv_ok:
                            d.dismiss();
                            mActivity.setTab(3);
                            break;
                        case R.id.tv_cancel:
                            d.dismiss();
                            break;
                    }
                }
            };
            TextView button = (TextView) d.findViewById(R.id.tv_ok);
            button.setText("登录");
            button.setOnClickListener(onClickListener);
            button = (TextView) d.findViewById(R.id.tv_cancel);
            button.setOnClickListener(onClickListener);
            d.show();
            return false;
        }
    }
}

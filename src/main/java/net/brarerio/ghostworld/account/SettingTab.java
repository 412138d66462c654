/*
 * A settings tab inside HomeActivity with a switch saved under the key "isWifi" and a
 * cache-clearing action. The view is inflated only on the first onShow, but every show sets the
 * switch from the stored value. Clearing first measures the cache into totalCacheSize and asks for
 * confirmation in a dialog. After the user confirms, it clears the cache, measures again and
 * reports the new size.
 */
package net.brarerio.ghostworld.account;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.suke.widget.SwitchButton;

import net.brarerio.ghostworld.HomeActivity;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.Tab;
import net.brarerio.ghostworld.utils.ClearCacheUtil;
import net.brarerio.ghostworld.utils.SPUtils;
import net.brarerio.ghostworld.utils.ToastUtil;
import net.brarerio.ghostworld.utils.Utils;

public class SettingTab implements Tab, View.OnClickListener,SwitchButton.OnCheckedChangeListener {
    private View mView;
    private Tab mParent;
    private HomeActivity mActivity;
    private View mTv_delete;

    private SwitchButton mSwitch_button01;
    /**
     * Written only by getCacheSize; if measuring throws, it keeps its previous value.
     */
    private String totalCacheSize;

    public SettingTab(HomeActivity activity, Tab parent) {
        mActivity = activity;
        mParent = parent;

    }

    @Override
    public void onShow(HomeActivity activity) {
        if (mView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            mView = inflater.inflate(R.layout.tab_setting, activity.getContainerView(), false);
            mTv_delete = mView.findViewById(R.id.tv_delete);
            mSwitch_button01 = (SwitchButton) mView.findViewById(R.id.switch_button01);

            mTv_delete.setOnClickListener(this);
            mSwitch_button01.setOnCheckedChangeListener(this);
        }
        // Set on every show, not just the first, so the switch matches the stored value each time
        // the tab appears.
        mSwitch_button01.setChecked(mActivity.getSPUtils("isWifi"));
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
        return "设置";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_button:
                mActivity.setTab(mParent);
                break;
            case R.id.tv_delete:
                promptClearCache();
                break;
            default:
                break;
        }
    }
    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.switch_button01:
                if (isChecked) {
                    ToastUtil.showToast("同意");
                } else {
                    ToastUtil.showToast("不同意");
                }
                // Saved under the same key onShow reads, so the choice holds the next time the tab
                // is shown.
                SPUtils.put(mActivity,"isWifi",isChecked);
                break;
            default:
                break;
        }
    }
    private void promptClearCache() {
        // Measured before the dialog is built, because the dialog's message includes the size.
        getCacheSize();
        Dialog d = Utils.createConfirmDialog(mActivity, null, "当前缓存" + totalCacheSize + ",确定要清除缓存吗?");
        d.show();
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_ok:
                        ClearCacheUtil.clearAllCache(mActivity);
                        // Measured again after clearing so the toast reports the size that
                        // remains.
                        getCacheSize();
                        ToastUtil.showToast("清除成功,当前缓存" + totalCacheSize);
                        d.dismiss();
                        break;

                    case R.id.tv_cancel:
                        d.dismiss();
                        break;
                }
            }
        };
        // Both dialog buttons share one listener that switches on the view id, and both dismiss
        // the dialog.
        d.findViewById(R.id.tv_ok).setOnClickListener(l);
        d.findViewById(R.id.tv_cancel).setOnClickListener(l);
    }
    private void getCacheSize() {
        try {
            totalCacheSize = ClearCacheUtil.getTotalCacheSize(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Loads avatar images with Glide into ImageViews as center-cropped circles, skipping contexts
 * whose Activity is finishing or destroyed.
 */
package net.brarerio.ghostworld.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;

import net.brarerio.ghostworld.R;

public class GlideUtils {

    public static void setHeadImage(Context context, String url, ImageView img) {
        try {
            // For an unusable context nothing is loaded and the ImageView keeps what it showed;
            // any exception while building the request is swallowed.
            if (isValidContextForGlide(context)) {
                // The avatar drawable serves both while loading and when the URL fails, and HIGH
                // priority moves this request ahead of normal ones.
                Glide.with(context)
                        .load(url)
                        .apply(RequestOptions
                                .centerCropTransform()
                                .placeholder(R.drawable.avatar)
                                .error(R.drawable.avatar)
                                .dontAnimate()
                                .transform(new GlideCircleTransform(context))
                                .priority(Priority.HIGH)
                        )
                        .into(img);
            }
        }catch (Exception e){
        }
    }


    /**
     * 检查context是否可用于Glide加载：
     * context为空，或Activity已销毁/正在结束时返回false。
     *
     * {activity isFinishing和isDestroyed方法需要api>=17的版本}
     */
    private static boolean isValidContextForGlide(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // Below API 17 an Activity cannot be checked, so it is treated as usable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return false;
                }
            }
        }
        return true;
    }

}

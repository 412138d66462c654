package net.brarerio.ghostworld.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The image loader's downloader (App.initImageLoader): http(s), content, assets and drawables,
 * as UIL's base downloader fetches them.
 */
public class ImageDownloader extends BaseImageDownloader {

    public ImageDownloader(Context context) {
        super(context);
    }
}

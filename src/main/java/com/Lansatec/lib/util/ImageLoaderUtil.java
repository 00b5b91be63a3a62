/*
 * Configures the Universal Image Loader singleton with one placeholder image and one scale type,
 * and computes the pixel width of a grid column from the screen width. Both results are the kind
 * of values that ScrapFragmentAdapter takes: a loader for displayImage and a width for its square
 * pictures.
 */
package com.Lansatec.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Sets up the shared image loader and sizes grid pictures to the screen.
 */
public class ImageLoaderUtil {

    /**
     * Sets up the image loader once, showing defaultImage while loading, for an empty uri and on
     * failure, and returns it.
     */
    public static ImageLoader initImageLoader(Context context, int defaultImage, ImageScaleType scaleType) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Only the first call configures the loader. Later calls get the same instance, which
        // keeps the first defaultImage and scaleType and ignores theirs.
        if (!imageLoader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(defaultImage)
                    .showImageForEmptyUri(defaultImage)
                    .showImageOnFail(defaultImage)
                    .imageScaleType(scaleType)
                    .cacheInMemory(true)
                    .build();
            // Takes the application context, so the singleton holds no activity.
            imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .build());
        }
        return imageLoader;
    }

    /** The pixel width of one of the columns, with marginDp around and between them. */
    public static int getWantWidthOfScreen(Context context, float marginDp, int columns) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Subtracts columns + 1 margins from the width and splits the rest evenly. For example,
        // with 1080 px, density 3, 8 dp and 2 columns: (1080 - 8*3*3) / 2 = 504 px. The cast
        // truncates any fraction.
        return (int) ((metrics.widthPixels - marginDp * metrics.density * (columns + 1)) / columns);
    }
}

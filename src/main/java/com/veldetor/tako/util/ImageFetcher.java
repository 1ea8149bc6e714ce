/*
 * Binds each ImageView to at most one LoadTask through the view's tag. loadImage cancels the old
 * task, answers from the ImageCache memory level when it can, and otherwise starts a task on a
 * three-thread pool. A task waits while work is paused; then fetchBitmap reads the disk level or
 * downloads and stores the bytes, decodes them down to mImageSize, and the task puts the result in
 * memory. Back on the main thread, the result is shown only if the view still carries that task
 * and still shows the loading image. mPauseWork and mExitTasksEarly are shared by all tasks of one
 * fetcher.
 */
package com.veldetor.tako.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片到 ImageView: 先查内存缓存, 再在后台查磁盘缓存或下载, 按 imageSize 采样解码。
 * 使用前须调用 addImageCache。
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";
    private static final int TIMEOUT = 15 * 1000; // ms
    /** 无界队列: 列表快速滑动时排队的任务再多也不会被拒绝 */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(3);

    private final int mImageSize;
    private int mLoadingResId;
    private ImageCache mImageCache;
    /**
     * volatile because pool threads read it without holding a lock.
     */
    private volatile boolean mExitTasksEarly = false;
    /**
     * Guarded by mPauseLock, which tasks wait on while it is true.
     */
    private boolean mPauseWork = false;
    private final Object mPauseLock = new Object();

    public ImageFetcher(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    /** 加载中 (以及加载失败时) 显示的图片 */
    public void setLoadingImage(int resId) {
        mLoadingResId = resId;
    }

    public void addImageCache(FragmentManager fm, ImageCache.ImageCacheParams params) {
        mImageCache = ImageCache.getInstance(fm, params);
    }

    /** 内存中有则立即显示; 否则先显示加载图, 在后台取图后再显示 (view 已改绑其他 url 时不显示) */
    public void loadImage(String url, ImageView imageView) {
        Object tag = imageView.getTag();
        if (tag instanceof LoadTask) {
            LoadTask old = (LoadTask) tag;
            // Both conditions must hold, the same url and the view still showing the drawable that
            // task captured; otherwise the old task is cancelled and a new one started.
            if (old.mUrl.equals(url) && old.mLoading == imageView.getDrawable()) {
                return; // 同一张图正在加载
            }
            // false does not interrupt the thread: a running download completes and still reaches
            // the memory cache, but AsyncTask skips onPostExecute for a cancelled task.
            old.cancel(false);
        }
        imageView.setTag(null);
        // A null or empty url skips the lookup and ends up showing only the loading image.
        Bitmap bitmap = TextUtils.isEmpty(url) ? null : mImageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Set before the task is created, so the task records this drawable as the one it may
        // replace.
        imageView.setImageResource(mLoadingResId);
        if (!TextUtils.isEmpty(url)) {
            LoadTask task = new LoadTask(url, imageView);
            imageView.setTag(task);
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /** true 时等待中的任务暂停 (如列表滑动时), false 时继续 */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseLock.notifyAll();
            }
        }
    }

    /** true 时尚未完成的任务不再取图直接结束, 并放开暂停的任务 */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        // Written before paused tasks are woken, so they see it as soon as they resume and return
        // null.
        mExitTasksEarly = exitTasksEarly;
        if (exitTasksEarly) {
            setPauseWork(false);
        }
    }

    public void flushCache() {
        mImageCache.flush();
    }

    public void closeCache() {
        mImageCache.close();
    }

    /** 依次从磁盘缓存、网络取图并解码, 失败返回 null */
    private Bitmap fetchBitmap(String url) {
        byte[] data = mImageCache.getFromDiskCache(url);
        if (data == null) {
            data = download(url);
            if (data == null) {
                return null;
            }
            mImageCache.addToDiskCache(url, data);
        }
        // The raw bytes are kept on disk and decoded on each miss of the memory level; e.g.
        // mImageSize 300 turns a 2000 x 1500 image into 500 x 375.
        return decodeSampledBitmapFromBytes(data, mImageSize, mImageSize);
    }

    private static byte[] download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200 counts as a failure, and nothing is cached.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return ImageCache.readFully(conn.getInputStream());
        } catch (IOException | RuntimeException e) { // 网络错误或非 http 地址
            Logger.w(TAG, "download failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 一次加载, 作为 ImageView 的 tag; 完成时仅当 view 仍绑定本任务且仍显示加载图才设置图片 */
    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mUrl;
        private final WeakReference<ImageView> mViewRef;
        private final Drawable mLoading;

        LoadTask(String url, ImageView imageView) {
            mUrl = url;
            mViewRef = new WeakReference<>(imageView);
            mLoading = imageView.getDrawable();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Waits in a loop so that a wakeup while still paused waits again; an interruption
            // ends the task with no image.
            synchronized (mPauseLock) {
                while (mPauseWork) {
                    try {
                        mPauseLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            // Checked after the pause, so tasks cancelled or told to exit while waiting stop
            // before any disk or network work.
            if (mExitTasksEarly || isCancelled()) {
                return null;
            }
            Bitmap bitmap = fetchBitmap(mUrl);
            if (bitmap != null) {
                // Cached even if the view has moved on, so a later loadImage of this url finds it
                // in memory.
                mImageCache.addBitmapToMemCache(mUrl, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mViewRef.get();
            // A collected view, or one now tagged with another task or with none, gets nothing.
            if (imageView == null || imageView.getTag() != this) {
                return;
            }
            imageView.setTag(null);
            // If something else was set on the view since the task started, that image is kept.
            if (bitmap != null && imageView.getDrawable() == mLoading) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}

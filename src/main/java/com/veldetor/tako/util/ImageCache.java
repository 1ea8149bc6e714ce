/*
 * Serves ImageFetcher as its two cache levels: decoded bitmaps in memory keyed by url, and the raw
 * downloaded bytes on disk keyed by AppUtil.md5 of the url. getInstance attaches each instance to
 * a retained fragment of the given FragmentManager. The static sDiskCaches map ties every instance
 * with the same directory to one open DiskLruCache. Each disk method takes the class lock, gets or
 * opens the cache through openDiskCache, and turns IOException into a log entry with a null or
 * no-op result, so callers only ever see a hit or a miss.
 */
package com.veldetor.tako.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片的内存缓存 (每个界面一份, 随界面重建保留) 与磁盘缓存 (按目录全进程共用一份)。
 * 磁盘缓存在第一次读写时打开, 关闭后再次读写会重新打开; 所有磁盘操作在 ImageCache.class 上同步。
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    private static final String FRAGMENT_TAG = "ImageCache";
    /**
     * Byte limit passed to DiskLruCache.open; the library evicts least recently used entries
     * beyond it.
     */
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
    /**
     * Passed as the app version to DiskLruCache.open; the library discards a cache written under a
     * different value.
     */
    private static final int APP_VERSION = 1;

    /** 已打开的磁盘缓存, 按目录; 同一目录只能有一个 DiskLruCache, 否则会互相破坏日志 */
    private static final Map<String, DiskLruCache> sDiskCaches = new HashMap<>();

    private final LruCache<String, Bitmap> mMemCache;
    private final File mDiskDir;

    private ImageCache(ImageCacheParams params) {
        mDiskDir = params.mDiskDir;
        mMemCache = new LruCache<String, Bitmap>(params.mMemCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in KB, rounded up, to match mMemCacheSize; e.g. a 100 x 100
                // ARGB_8888 bitmap has 400 bytes per row, 40000 bytes in all, giving (40000 +
                // 1023) / 1024 = 40.
                return (bitmap.getRowBytes() * bitmap.getHeight() + 1023) / 1024; // KB
            }
        };
    }

    /** 取该界面的缓存, 第一次时按 params 创建; 已有缓存时忽略 params */
    public static ImageCache getInstance(FragmentManager fm, ImageCacheParams params) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            // commitAllowingStateLoss lets this run even after the activity has saved its state.
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        // The retained fragment keeps its mCache across activity recreation, so the memory
        // contents survive a rotation.
        if (fragment.mCache == null) {
            fragment.mCache = new ImageCache(params);
        }
        return fragment.mCache;
    }

    Bitmap getBitmapFromMemCache(String url) {
        return mMemCache.get(url);
    }

    void addBitmapToMemCache(String url, Bitmap bitmap) {
        mMemCache.put(url, bitmap);
    }

    /** 磁盘缓存中该 url 的原始数据, 没有或读取失败时返回 null */
    byte[] getFromDiskCache(String url) {
        synchronized (ImageCache.class) {
            DiskLruCache disk = openDiskCache();
            if (disk == null) {
                return null;
            }
            try {
                // 只有一个值, readFully 关闭它即释放了快照
                DiskLruCache.Snapshot snapshot = disk.get(AppUtil.md5(url));
                return snapshot == null ? null : readFully(snapshot.getInputStream(0));
            } catch (IOException e) {
                Logger.e(TAG, "read disk cache failed: " + url, e);
                return null;
            }
        }
    }

    void addToDiskCache(String url, byte[] data) {
        synchronized (ImageCache.class) {
            DiskLruCache disk = openDiskCache();
            if (disk == null) {
                return;
            }
            try {
                // A write replaces any earlier entry for the url; the new data becomes readable
                // only after commit.
                DiskLruCache.Editor editor = disk.edit(AppUtil.md5(url));
                if (editor == null) {
                    return; // 该条目正被写入
                }
                try {
                    OutputStream out = editor.newOutputStream(0);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                    editor.commit();
                } finally {
                    // After a commit this does nothing; if the write or the commit threw, it
                    // aborts the edit so the key is not left locked for the next edit.
                    editor.abortUnlessCommitted();
                }
            } catch (IOException e) {
                Logger.e(TAG, "write disk cache failed: " + url, e);
            }
        }
    }

    void flush() {
        synchronized (ImageCache.class) {
            // Uses get instead of openDiskCache, so flushing never opens a cache that is not
            // already open.
            DiskLruCache disk = sDiskCaches.get(mDiskDir.getPath());
            try {
                if (disk != null) {
                    disk.flush();
                }
            } catch (IOException e) {
                Logger.e(TAG, "flush disk cache failed", e);
            }
        }
    }

    void close() {
        synchronized (ImageCache.class) {
            // Removing the entry makes the next disk read or write by any instance on this
            // directory open a new DiskLruCache.
            DiskLruCache disk = sDiskCaches.remove(mDiskDir.getPath());
            try {
                if (disk != null) {
                    disk.close();
                }
            } catch (IOException e) {
                Logger.e(TAG, "close disk cache failed", e);
            }
        }
    }

    /** 调用方须持有 ImageCache.class 锁; 打开失败时返回 null */
    private DiskLruCache openDiskCache() {
        DiskLruCache disk = sDiskCaches.get(mDiskDir.getPath());
        if (disk == null) {
            try {
                // One value per entry, matching the index 0 used by get and edit.
                disk = DiskLruCache.open(mDiskDir, APP_VERSION, 1, DISK_CACHE_SIZE);
                sDiskCaches.put(mDiskDir.getPath(), disk);
            } catch (IOException e) {
                Logger.e(TAG, "open disk cache failed: " + mDiskDir, e);
                return null;
            }
        }
        return disk;
    }

    /** 读完并关闭 in */
    static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 8 KB at a time until read returns -1; the result holds the whole stream in
            // memory.
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed even when read throws, so a snapshot or connection stream is always released.
            in.close();
        }
    }

    /** 缓存参数: 内存缓存大小与磁盘缓存目录 (应用缓存目录下的 uniqueName) */
    public static class ImageCacheParams {
        private final File mDiskDir;
        /**
         * Measured in KB, the same unit the LruCache sizeOf above counts in.
         */
        private int mMemCacheSize = 5 * 1024; // KB, 未调用 setMemCacheSizePercent 时为 5MB

        public ImageCacheParams(Context context, String uniqueName) {
            mDiskDir = new File(context.getCacheDir(), uniqueName);
        }

        /** 内存缓存占应用最大可用内存 (Runtime.maxMemory) 的比例, 如 0.25f */
        public void setMemCacheSizePercent(float percent) {
            // Converts bytes to KB; e.g. 0.25f with a maxMemory of 256 MB (268435456 bytes) gives
            // 65536 KB.
            mMemCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /** 无界面的保留 Fragment, 让缓存在界面重建后仍在; 系统恢复它时需要 public 无参构造 */
    public static class RetainFragment extends Fragment {
        private ImageCache mCache;

        public RetainFragment() {
            // Retained across configuration changes, so the fragment instance and its mCache are
            // kept while the activity is recreated.
            setRetainInstance(true);
        }
    }
}

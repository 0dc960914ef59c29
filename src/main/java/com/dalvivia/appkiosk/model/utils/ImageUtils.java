/*
 * Reads an image's encoded bytes synchronously from the image pipeline's caches only, with no
 * network fetch. readFromCacheSync derives the encoded cache key from the URL, checks the staging
 * area, which holds encoded images not yet written to disk, and only on a miss reads the main disk
 * cache through readFromDiskCache.
 */
package com.dalvivia.appkiosk.model.utils;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.disk.FileCache;
import com.facebook.common.logging.FLog;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.cache.StagingArea;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Returns null when neither cache holds the image or the disk read fails; a non-null stream
     * goes to the caller, who must close it.
     */
    public static InputStream readFromCacheSync(String url) {
        InputStream inputStream = null;
        CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(url), null);
        StagingArea stagingArea = StagingArea.getInstance();
        EncodedImage encodedImage = stagingArea.get(cacheKey);
        if (encodedImage != null) {
            inputStream = encodedImage.getInputStream();
        } else {
            try {
                inputStream = readFromDiskCache(cacheKey);
            } catch (Exception e) {
                // ignore
            }
        }
        return inputStream;
    }

    private static InputStream readFromDiskCache(CacheKey cacheKey)
            throws IOException {
        InputStream inputStream = null;
        try {
            FileCache mainFileCache = ImagePipelineFactory.getInstance().getMainFileCache();
            // A null resource is a disk cache miss and leaves the result null; an IOException from
            // the lookup or openStream is swallowed with the same result.
            BinaryResource diskCacheResource = mainFileCache.getResource(cacheKey);
            if (diskCacheResource == null) {
                FLog.v("Merov", "Disk cache miss for %s", cacheKey.toString());
            } else {
                inputStream = diskCacheResource.openStream();
                FLog.v("Merov", "Successful read from disk cache for %s",
                        cacheKey.toString());
            }
        } catch (IOException ioe) {
        }
        return inputStream;
    }
}

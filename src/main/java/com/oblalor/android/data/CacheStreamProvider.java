package com.oblalor.android.data;

import java.io.OutputStream;

/**
 * Tag of a cached request: the response is copied into the stream it gives.
 */
public interface CacheStreamProvider {
    OutputStream getCacheStream();
}

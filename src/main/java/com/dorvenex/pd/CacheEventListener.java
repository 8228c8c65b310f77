/*
 * Namespace for CacheStatusCallback, through which a cache key's new CacheItem.Status is reported.
 */
package com.dorvenex.pd;

/*
CacheEventListener - Implemented by AudioCacheService; holds the callback that hears cache status
changes.
*/
public interface CacheEventListener {
    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}

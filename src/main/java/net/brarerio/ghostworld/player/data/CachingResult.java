/*
 * Declares two no-argument callbacks: one for cache ready, one for cache failed.
 */
package net.brarerio.ghostworld.player.data;

public interface CachingResult {

    void onCacheReady();

    void onCacheFailed();
}

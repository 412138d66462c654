/*
 * Events a Player delivers, each posted on the App handler: preparation done, play state, errors.
 */
package net.brarerio.ghostworld.player;

public interface PlayerCallback {
    // 已准备好，可以开始播放
    void onPrepared(String mime, long positionTime, long durationTime);
    // 播放的状态，true 表示正在播放
    void onPlayChange(boolean play);
    // 加载状态，true 表示正在加载
    void onBuffering(boolean loading);
    // 出现异常
    void onError(String error);
}

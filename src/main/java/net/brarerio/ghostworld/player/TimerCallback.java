/*
 * Receives PlayerService sleep-timer events: a timer was set, or it fired.
 */
package net.brarerio.ghostworld.player;

public interface TimerCallback {

  void onTimerEvent();
  void onTimerSet(long time);

}

/*
 * Tells a client when PlayerService switches to a different Player.
 */
package net.brarerio.ghostworld.player;

public interface PlayerServiceCallback {

  void onPlayerChange(Player player);

}

/*
 * Handles the previous, next and play broadcasts from the notification buttons, acting on the
 * service held in App.sApp.mService. Nothing happens when there is no service or no current
 * player.
 */
package net.brarerio.ghostworld.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.brarerio.ghostworld.App;

public class RemoteViewsBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    PlayerService service = App.sApp.mService;
    if (null != service) {
      Player player = service.getPlayer();
      if (null != player) {

        if (PlayerService.ACTION_PREVIOUS.equals(action)) {
          // Goes through playSibling, so the button has no effect without a playing album or a
          // sibling in that direction.
          service.playSibling(player.getAudio(), false);
        } else if (PlayerService.ACTION_NEXT.equals(action)) {
          service.playSibling(player.getAudio(), true);
        } else if (PlayerService.ACTION_PLAY.equals(action)) {
          // Same toggle as the media button: STATE_PLAYING stops, anything else plays once focus
          // is granted.
          if (player.getState() == Player.STATE_PLAYING) {
            player.stop();
          } else if (service.requestAudioFocus()) {
            player.play();
          }
        }
      }
    }
  }
}

package net.brarerio.ghostworld;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import net.brarerio.ghostworld.player.PlayerService;

import org.robolectric.Robolectric;

/**
 * The host's part of the start: as Android does on a device, it creates PlayerService and hands
 * its binder to the App's connection. App's own code runs unchanged.
 */
public class TestApp extends App {
    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        ComponentName name = new ComponentName(this, PlayerService.class);
        if (name.equals(intent.getComponent())) {
            PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().get();
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return super.bindService(intent, conn, flags);
    }
}

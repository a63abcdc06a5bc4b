package com.pribezo.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.pribezo.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ETServiceTest extends AppTest {

    @Test
    public void reportsTheDeviceId() {
        String deviceId = "device-" + System.nanoTime();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        Robolectric.buildService(ETService.class).create().startCommand(0, 1);
        waitFor(() -> actionsLogged().stream().anyMatch(line -> line.contains("\"action_type\":\"logDeviceId\"") && line.contains(deviceId)));
    }

    @Test
    public void startsAtBoot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ETService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}

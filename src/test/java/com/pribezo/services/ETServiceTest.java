/*
 * Tests ETService in three ways. The service must log the device's ANDROID_ID, and repeated starts
 * must run a single report thread, nested in ETService, that ends after the service is destroyed.
 * A boot-completed broadcast must start the service.
 */
package com.pribezo.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.pribezo.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ETServiceTest extends AppTest {

    @Test
    public void reportsTheDeviceId() {
        // The nanoTime suffix makes the id unique, so log lines from earlier runs can't satisfy
        // the wait.
        String deviceId = "device-" + System.nanoTime();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        Robolectric.buildService(ETService.class).create().startCommand(0, 1);
        waitFor(() -> actionsLogged().stream().anyMatch(line -> line.contains("\"action_type\":\"logDeviceId\"") && line.contains(deviceId)));
    }

    private static long reportLoops() {
        // Counts live threads whose class name starts with "ETService$", that is, any thread
        // subclass nested in ETService.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getClass().getName().startsWith(ETService.class.getName() + "$")).count();
    }

    @Test
    public void oneReportLoopRunsForEveryStartAndEndsWithTheService() {
        long before = reportLoops();
        ServiceController<ETService> service = Robolectric.buildService(ETService.class).create().startCommand(0, 1).startCommand(0, 2);
        // Two starts add only one thread.
        assertEquals(before + 1, reportLoops());
        service.destroy();
        waitFor(() -> reportLoops() == before);
    }

    @Test
    public void startsAtBoot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ETService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}

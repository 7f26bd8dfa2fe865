/*
 * Runs the host app's flow against a meter object with three readings: it initialises BgmManager,
 * then makes two reads and prints each record, completion or failure code. The first read asks for
 * the newest record, the second for the range starting at slot 1. The permission grant and adapter
 * enable come first, because without them the read fails with 5 or 4.
 */
package com.zenlator.bgmlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.zenlator.bgmlib.BgmManager;
import com.zenlator.bgmlib.entity.BgmHistoryEntity;
import com.zenlator.bgmlib.inter.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;

import gochek.GoChekMeter;

/**
 * Plays the host app: reads the newest record, then the whole range from slot 1, from a stand-in
 * meter with three readings. Run it with: mvn -q test -Dtest=ReadHistoryExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadHistoryExample {

    @Test
    public void readHistory() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        GoChekMeter meter = new GoChekMeter("12345678", "00:11:22:33:44:55");
        // Fills slots 1 to 3; by the parser's bit order, 1 << 3 marks pre-meal, 1 << 4 post-meal
        // and 1 hypo.
        meter.add(LocalDateTime.of(2026, 12, 1, 7, 30, 0), 1 << 3, 98);
        meter.add(LocalDateTime.of(2026, 12, 1, 9, 45, 0), 1 << 4, 142);
        meter.add(LocalDateTime.of(2026, 12, 2, 3, 10, 0), 1, 61);

        BgmManager.getInstance().init(app);
        Callback callback = new Callback() {
            @Override
            public void onReceiveHistory(BgmHistoryEntity entity) {
                System.out.println("record " + entity);
            }

            @Override
            public void onComplete() {
                System.out.println("complete");
            }

            @Override
            public void onFailure(int code) {
                System.out.println("failure " + code);
            }
        };
        // Index 0 prints slot 3, the newest, and then complete; index 1 prints slots 1 to 3 and
        // then complete.
        for (int eventIndex : new int[]{0, 1}) {
            System.out.println("getHistory(12345678, " + eventIndex + ")");
            BgmManager.getInstance().getHistory("12345678", eventIndex, callback);
            // Each read is served to the end before the next call, because a call made during a
            // read is ignored.
            meter.serve();
        }
    }
}

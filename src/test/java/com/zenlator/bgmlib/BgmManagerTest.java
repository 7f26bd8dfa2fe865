/*
 * Drives BgmManager.getHistory from start to finish against a meter object under Robolectric. The
 * Recorder logs every record index and every completion or failure code in order. The tests cover
 * reading the newest record, a range up to the newest, the whole history, a range that wraps past
 * slot 500, failure codes before and during a read, and a link that drops or goes silent. They
 * also cover reads started from inside callbacks, a second call made during a read, and a switch
 * to a different serial number. setUp grants the connect permission, enables the adapter and
 * re-initialises the manager before each test.
 */
package com.zenlator.bgmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zenlator.bgmlib.entity.BgmHistoryEntity;
import com.zenlator.bgmlib.inter.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import gochek.GoChekMeter;

@RunWith(RobolectricTestRunner.class)
public class BgmManagerTest {

    /**
     * meter() builds each device address from characters seven and eight of the serial, so
     * different serials give different addresses.
     */
    private static final String SN = "12345678";
    private static final LocalDateTime TIME = LocalDateTime.of(2026, 3, 4, 5, 6, 7);

    private final Application app = RuntimeEnvironment.getApplication();
    private final BgmManager manager = BgmManager.getInstance();
    /**
     * Default recorder; most tests assert on its lists.
     */
    private final Recorder recorder = new Recorder();

    private static class Recorder implements Callback {
        final List<Integer> indexes = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        BgmHistoryEntity last;

        @Override
        public void onReceiveHistory(BgmHistoryEntity entity) {
            // Indexes are kept in arrival order so the assertions can check the order as well as
            // the set.
            indexes.add(entity.eventIndex);
            last = entity;
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        @Override
        public void onFailure(int code) {
            events.add("failure " + code);
        }
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        manager.init(app);
    }

    /**
     * Reading i goes into slot i, TIME plus i minutes, glucose 100 + i.
     */
    private static GoChekMeter meter(String sn, int readings) {
        GoChekMeter meter = new GoChekMeter(sn, "00:11:22:33:44:" + sn.substring(6));
        for (int i = 1; i <= readings; i++) {
            meter.add(TIME.plusMinutes(i), 0, 100 + i);
        }
        return meter;
    }

    /**
     * serve runs the main looper and the meter until neither has work left, so every callback has
     * run when this returns.
     */
    private void read(GoChekMeter meter, int eventIndex) {
        manager.getHistory(SN, eventIndex, recorder);
        meter.serve();
    }

    @Test
    public void indexZeroReadsOnlyTheNewestRecord() {
        GoChekMeter meter = meter(SN, 2);
        // Becomes slot 3, the newest: flag 0b1011001 sets bits 0, 3, 4 and 6, and the reading is
        // stamped at TIME itself.
        meter.add(TIME, 0b1011001, 300);
        read(meter, 0);
        BgmHistoryEntity newest = recorder.last;
        assertEquals(List.of(3), recorder.indexes);
        assertEquals(300, newest.eventValue);
        assertEquals("2026-03-04 05:06:07", newest.dateTime);
        assertTrue(newest.hypo && !newest.hyper && !newest.ketone && newest.preMeal && newest.postMeal
                && !newest.invalid && newest.controlSolution);
        assertEquals(List.of("complete"), recorder.events);
    }

    @Test
    public void rangeReadsFromTheIndexUpToTheNewest() {
        // Five readings, starting at 2: records 2 to 5 come back, then one completion.
        read(meter(SN, 5), 2);
        assertEquals(List.of(2, 3, 4, 5), recorder.indexes);
        assertEquals(List.of("complete"), recorder.events);
    }

    @Test
    public void minusOneReadsTheWholeHistory() {
        // -1 starts at slot 1 and reads up to the newest, here 1 to 3.
        read(meter(SN, 3), -1);
        assertEquals(List.of(1, 2, 3), recorder.indexes);
        assertEquals(List.of("complete"), recorder.events);
    }

    @Test
    public void anIndexPastTheNewestReadsOnAcrossTheWrap() {
        // 510 readings overwrite slots 1 to 10 with readings 501 to 510, so slot 10 is the newest;
        // starting at 495 gives 495 to 500, then 1 to 10, 16 records in all.
        read(meter(SN, 510), 495);
        assertEquals(List.of(495, 496, 497, 498, 499, 500, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), recorder.indexes);
        assertEquals(List.of("complete"), recorder.events);
    }

    @Test
    public void failuresBeforeAndAtTheStartOfARead() {
        // No permission gives 5; the adapter switched off gives 4; with no device advertising, the
        // scan gives up after 10 seconds with 1; a meter with no readings gives 7.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        manager.getHistory(SN, 0, recorder);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().disable();
        manager.getHistory(SN, 0, recorder);
        BluetoothAdapter.getDefaultAdapter().enable();
        manager.getHistory(SN, 0, recorder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        read(meter(SN, 0), 0);
        assertEquals(List.of("failure 5", "failure 4", "failure 1", "failure 7"), recorder.events);
    }

    @Test
    public void aLostLinkOrASilentMeterFailsARangeWith3() {
        GoChekMeter meter = meter(SN, 5);
        // Three answers yield records 1 and 2, as the final index list shows; dropping the ready
        // link then fails the range with 3.
        manager.getHistory(SN, 1, recorder);
        meter.serve(3);
        meter.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failure 3"), recorder.events);
        manager.getHistory(SN, 0, recorder);
        // Waiting 4 seconds before the meter serves does not fail this read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        meter.serve();
        assertEquals(List.of("failure 3", "complete"), recorder.events);
        manager.getHistory(SN, 1, recorder);
        meter.serve(3);
        // A meter that stops answering is not failed at 3999 ms but is failed with 3 at 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertEquals(List.of("failure 3", "complete"), recorder.events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(1, 2, 5, 1, 2), recorder.indexes);
        assertEquals(List.of("failure 3", "complete", "failure 3"), recorder.events);
    }

    @Test
    public void aReadStartedFromACallbackRuns() {
        GoChekMeter meter = meter(SN, 0);
        Recorder next = new Recorder();
        // The empty meter fails the first read with 7, whose onFailure adds a reading and starts a
        // second read; that read's onComplete starts a third, which has to run to completion.
        manager.getHistory(SN, 0, new Recorder() {
            @Override
            public void onFailure(int code) {
                meter.add(TIME, 0, 100);
                manager.getHistory(SN, 0, new Recorder() {
                    @Override
                    public void onComplete() {
                        manager.getHistory(SN, 0, next);
                    }
                });
            }
        });
        meter.serve();
        assertEquals(List.of(1), next.indexes);
        assertEquals(List.of("complete"), next.events);
    }

    @Test
    public void aSecondCallWhileReadingIsIgnored() {
        GoChekMeter meter = meter(SN, 3);
        Recorder second = new Recorder();
        manager.getHistory(SN, 1, recorder);
        // Made while the first read is still running; the second recorder must get nothing at all.
        manager.getHistory(SN, 0, second);
        meter.serve();
        assertEquals(List.of(1, 2, 3), recorder.indexes);
        assertEquals(List.of("complete"), recorder.events);
        assertEquals(List.of(), second.events);
    }

    @Test
    public void aNewSerialNumberScansForTheOtherMeter() {
        read(meter(SN, 1), 0);
        GoChekMeter other = meter("87654321", 2);
        // A different serial scans for another device: the newest slot is 1 on the first meter and
        // 2 on the other.
        manager.getHistory("87654321", 0, recorder);
        other.serve();
        assertEquals(List.of(1, 2), recorder.indexes);
        assertEquals(List.of("complete", "complete"), recorder.events);
    }
}

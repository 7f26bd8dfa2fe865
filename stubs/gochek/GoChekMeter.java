package gochek;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Stand-in for a GoChek blood-glucose meter (a device, not rebuilt), played through Robolectric's
 * Bluetooth shadows. It keeps the readings it is given in slots 1..500, wrapping after 500,
 * advertises as "GoChek" + its serial number, and while serve() runs it connects each link opened
 * to it and answers each request written to fff2 from its slots.
 */
public class GoChekMeter {

    private final BluetoothDevice mDevice;
    private final BluetoothGattService mService =
            new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic mNotify = new BluetoothGattCharacteristic(uuid("fff1"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic mWrite = new BluetoothGattCharacteristic(uuid("fff2"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final byte[][] mSlots = new byte[501][18];
    private int mNewest;
    private BluetoothGatt mLink;
    private byte[] mRequest;

    public GoChekMeter(String sn, String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(mac);
        shadowOf(mDevice).setName("GoChek" + sn);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(mDevice, null, -60, 0));
        mNotify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(mNotify);
        mService.addCharacteristic(mWrite);
        for (int slot = 0; slot <= 500; slot++) {
            mSlots[slot][1] = (byte) slot;
            mSlots[slot][0] = (byte) (slot >> 8);
        }
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Stores a reading in the slot after the newest one.
     */
    public void add(LocalDateTime time, int flag, int glucose) {
        mNewest = mNewest % 500 + 1;
        byte[] record = mSlots[mNewest];
        record[2] = (byte) (time.getYear() - 2000);
        record[3] = (byte) time.getMonthValue();
        record[4] = (byte) time.getDayOfMonth();
        record[5] = (byte) time.getHour();
        record[6] = (byte) time.getMinute();
        record[7] = (byte) time.getSecond();
        record[9] = (byte) flag;
        record[10] = (byte) (glucose >> 8);
        record[11] = (byte) glucose;
    }

    public void serve() {
        serve(Integer.MAX_VALUE);
    }

    /**
     * Runs the main looper and the meter until nothing is left to do or it has given that many
     * answers.
     */
    public void serve(int answers) {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (BluetoothGatt gatt : shadowOf(mDevice).getBluetoothGatts()) {
                if (gatt != mLink && !shadowOf(gatt).isClosed() && !shadowOf(gatt).isConnected()) {
                    mLink = gatt;
                    shadowOf(gatt).addDiscoverableService(mService);
                    shadowOf(gatt).allowCharacteristicNotification(mNotify);
                    shadowOf(gatt).notifyConnection(mDevice.getAddress());
                    busy = true;
                }
            }
            if (mWrite.getValue() != mRequest && answers-- > 0) {
                mRequest = mWrite.getValue();
                answer();
                busy = true;
            }
        }
    }

    /**
     * Request: opcode (2), index (2). Reply: opcode (2), status (1), the record of that slot, or of
     * the newest slot for index 0.
     */
    private void answer() {
        int opcode = (mRequest[0] & 0xff) << 8 | mRequest[1] & 0xff;
        int index = (mRequest[2] & 0xff) << 8 | mRequest[3] & 0xff;
        byte[] reply = {(byte) 0xff, (byte) 0xff, 1};
        if (opcode == 0x1501) {
            reply = new byte[21];
            System.arraycopy(mRequest, 0, reply, 0, 2);
            System.arraycopy(mSlots[index == 0 ? mNewest : index], 0, reply, 3, 18);
        }
        mNotify.setValue(reply);
        shadowOf(mLink).getGattCallback().onCharacteristicChanged(mLink, mNotify, reply);
    }

    /**
     * Drops the open link and the request left unanswered on it, as a meter that goes out of range
     * does.
     */
    public void dropLink() {
        mRequest = mWrite.getValue();
        shadowOf(mLink).notifyDisconnection(mDevice.getAddress());
    }
}

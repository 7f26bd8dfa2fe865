/*
 * Keeps one app-wide BLE link to a single device and carries request frames to it and reply frames
 * back for a BleController. A send is either written straight to the open link, or stored in
 * mFrame while the adapter connects, or stored while it scans for a matching advertised name and
 * then connects. Once connected, the adapter discovers services and enables notifications on the
 * notify characteristic; only when that descriptor write completes does it mark the link ready and
 * write the stored frame. Notifications go to onReply. A scan timeout is reported as failure 1, a
 * failed connection as 2, and a link lost after it was ready as 3. Each failure closes the link
 * before the controller hears of it.
 */
package com.zenlator.bgmlib.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenlator.bgmlib.utils.LogUtils;
import com.zenlator.blecomm.adapter.BleAdapter;
import com.zenlator.blecomm.controller.BleController;

import java.util.UUID;

/**
 * GATT callbacks arrive on binder threads; every reply and failure is handed to the controller on
 * the main looper.
 */
public class BgmBleAdapter extends BleAdapter {

    /**
     * Service, notify characteristic and write characteristic used for all traffic; CONFIG is the
     * descriptor written with ENABLE_NOTIFICATION_VALUE to turn notifications on.
     */
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds, so a scan that finds no match is given up after 10 seconds.
     */
    private static final long SCAN_TIMEOUT = 10000;

    /**
     * Set only by init; getInstance returns null until init has run, and each init replaces the
     * instance along with any link state it held.
     */
    private static BgmBleAdapter mInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BleController mController;
    /**
     * Frame waiting for the connect, discover and enable steps, written once notifications are on.
     */
    private byte[] mFrame;
    private BluetoothGatt mGatt;
    /**
     * True only from the completed descriptor write until close; isConnected depends on it, and it
     * decides between failure 3 and 2.
     */
    private boolean mReady;
    private ScanCallback mScanCallback;

    /**
     * Posted on the main looper by scan and removed by executeStopScan, so it only fires when no
     * match was found in time.
     */
    private final Runnable mScanTimeout = () -> {
        LogUtils.e("scan timeout");
        executeStopScan();
        fail(1);
    };

    private BgmBleAdapter(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        // Holds the application context, not the caller's, for the lifetime of the singleton.
        mInstance = new BgmBleAdapter(context.getApplicationContext());
    }

    public static BgmBleAdapter getInstance() {
        return mInstance;
    }

    @Override
    public boolean isConnected(String mac) {
        // mReady is tested first, so mGatt is not touched when there is no ready link; a different
        // MAC returns false, which makes the controller connect instead of writing.
        return mReady && mGatt.getDevice().getAddress().equals(mac);
    }

    @Override
    public void write(byte[] frame) {
        // Expects a ready link whose services were discovered; the characteristic is looked up
        // again on every write.
        BluetoothGattCharacteristic characteristic = mGatt.getService(SERVICE).getCharacteristic(WRITE);
        characteristic.setValue(frame);
        mGatt.writeCharacteristic(characteristic);
    }

    @Override
    public void connect(BleController controller, byte[] frame) {
        mController = controller;
        mFrame = frame;
        // Closing here clears mReady and releases any earlier link so that one GATT is open at a
        // time; mController and mFrame are set first so the new link's callbacks use them.
        close();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(controller.getMac());
        // autoConnect is false, so this is a direct connection attempt whose outcome arrives in
        // mGattCallback.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    @Override
    public void scan(BleController controller, byte[] frame) {
        mController = controller;
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getDevice().getName();
                // Devices with no name are skipped; a name must begin with the controller's name
                // and end with its sn, e.g. name "AB" and sn "123" match "AB0123".
                if (name != null && name.startsWith(controller.getName()) && name.endsWith(controller.getSn())) {
                    // Stopping first cancels the timeout and unregisters the callback, so later
                    // results cannot start a second connect.
                    executeStopScan();
                    controller.setMac(result.getDevice().getAddress());
                    connect(controller, frame);
                }
            }
        };
        // The timeout is queued before the scan starts, so even a scan that never reports is
        // ended.
        mHandler.postDelayed(mScanTimeout, SCAN_TIMEOUT);
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(mScanCallback);
    }

    public void executeStopScan() {
        // Safe to call twice: the callback is nulled after stopping, so a second call only removes
        // the already-removed timeout.
        mHandler.removeCallbacks(mScanTimeout);
        if (mScanCallback != null) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(mScanCallback);
            mScanCallback = null;
        }
    }

    private void close() {
        mReady = false;
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    private void fail(int operation) {
        // Runs on the main looper like the other posted steps; close comes before onFailure, so a
        // new request made from inside the failure callback starts with no stale link and connects
        // afresh.
        mHandler.post(() -> {
            close();
            mController.onFailure(operation);
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.d("status :" + status + ", newState :" + newState);
            // Any non-success status or any state other than connected counts as a failure,
            // including a normal disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else {
                // 3 when the link had become ready (a lost link), otherwise 2 (the connection
                // never got going).
                fail(mReady ? 3 : 2);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE);
            if (service == null) {
                // A device without the expected service is reported like a failed connection.
                fail(2);
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
            // Notifications need both the local enable and the descriptor write to the device; the
            // ready step waits for that write's callback.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Marks the link ready and sends the frame stored by connect or scan, the first write
            // on this link.
            mHandler.post(() -> {
                mReady = true;
                write(mFrame);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read here, before posting, so the posted reply does not depend on what
            // the characteristic holds when the main looper gets to it.
            byte[] frame = characteristic.getValue();
            mHandler.post(() -> mController.onReply(frame));
        }
    };
}

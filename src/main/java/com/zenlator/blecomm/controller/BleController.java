/*
 * Describes one device by name, serial and MAC and routes each outgoing frame through a BleAdapter
 * shared by all controllers, which setBleAdapter must set before any send. Replies and failures
 * coming back from the adapter are both turned into a single MessageCallback.onReceive call.
 */
package com.zenlator.blecomm.controller;

import android.text.TextUtils;

import com.zenlator.blecomm.adapter.BleAdapter;

import java.util.Arrays;

public class BleController {

    private static BleAdapter sBleAdapter;

    public interface MessageCallback {
        void onReceive(int operation, boolean success, byte[] data);
    }

    private MessageCallback mMessageCallback;
    private String mName;
    private String mSn;
    private String mMac;

    public static void setBleAdapter(BleAdapter bleAdapter) {
        sBleAdapter = bleAdapter;
    }

    public void setMessageCallback(MessageCallback messageCallback) {
        mMessageCallback = messageCallback;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSn() {
        return mSn;
    }

    public void setSn(String sn) {
        mSn = sn;
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    protected void send(byte[] frame) {
        // Write when the link to this MAC is ready, connect when the MAC is known, and scan
        // otherwise; a successful scan stores the MAC, so later sends skip scanning.
        if (sBleAdapter.isConnected(mMac)) {
            sBleAdapter.write(frame);
        } else if (!TextUtils.isEmpty(mMac)) {
            sBleAdapter.connect(this, frame);
        } else {
            sBleAdapter.scan(this, frame);
        }
    }

    /**
     * A reply frame: opcode (2), status (1, 0 = ok), data.
     */
    public void onReply(byte[] frame) {
        // Big-endian opcode, e.g. bytes 0x15, 0x01 give 0x1501.
        int operation = (frame[0] & 0xff) << 8 | frame[1] & 0xff;
        // Status byte 0 means success; the data is everything after byte 2, e.g. a 21-byte frame
        // carries 18 data bytes.
        mMessageCallback.onReceive(operation, frame[2] == 0, Arrays.copyOfRange(frame, 3, frame.length));
    }

    public void onFailure(int operation) {
        // The failure code (1, 2 or 3 from the adapter) is passed in the operation slot, with
        // success false and no data.
        mMessageCallback.onReceive(operation, false, null);
    }
}

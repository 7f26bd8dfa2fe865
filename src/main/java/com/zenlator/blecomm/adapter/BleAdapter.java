package com.zenlator.blecomm.adapter;

import com.zenlator.blecomm.controller.BleController;

/**
 * The platform side of BLE. It hands each reply frame to BleController.onReply and each failure
 * (1 not found, 2 connect failed, 3 link lost) to BleController.onFailure.
 */
public abstract class BleAdapter {

    /**
     * True only while a link to that MAC is open and ready for writing.
     */
    public abstract boolean isConnected(String mac);

    /**
     * Callers check isConnected first. This assumes a ready link.
     */
    public abstract void write(byte[] frame);

    /**
     * Connects to the controller's MAC, then writes the frame.
     */
    public abstract void connect(BleController controller, byte[] frame);

    /**
     * Scans for the device named by the controller's name and sn, stores its MAC in the controller,
     * then connects and writes the frame.
     */
    public abstract void scan(BleController controller, byte[] frame);
}

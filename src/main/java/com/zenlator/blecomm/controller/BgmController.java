package com.zenlator.blecomm.controller;

public class BgmController extends BleController {

    private static final int OPERATION_HISTORY = 0x1501;

    /**
     * Index 0 asks for the newest record, 1..500 for that slot.
     */
    public void getHistory(int index) {
        // Big-endian, so index 300 gives the frame 15 01 01 2C.
        send(new byte[]{(byte) (OPERATION_HISTORY >> 8), (byte) OPERATION_HISTORY, (byte) (index >> 8), (byte) index});
    }
}

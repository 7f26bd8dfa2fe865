package com.zenlator.bgmlib.inter;

import com.zenlator.bgmlib.entity.BgmHistoryEntity;

public interface Callback {

    /**
     * Called for each record read, before onComplete or onFailure ends the read.
     */
    void onReceiveHistory(BgmHistoryEntity entity);

    void onComplete();

    /**
     * 1 meter not found, 2 connection failed, 3 link lost, meter error or timeout, 4 Bluetooth off,
     * 5 permission missing, 6 location services off, 7 the meter holds no record.
     */
    void onFailure(int code);
}

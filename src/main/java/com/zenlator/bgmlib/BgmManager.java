/*
 * Fetches history records from a BLE device and passes each one to a single Callback.
 * init(Context) wires the BLE adapter, the parser and a BgmController whose message callback
 * drives the fetch. getHistory checks permissions and Bluetooth, then always asks first for record
 * 0, whose reply carries the newest record and its index. From that reply a start and a target
 * index are chosen; each later reply delivers one record and requests the next, with indices above
 * 500 wrapped modulo 500. getHistory, the message callback and the main-thread handler share the
 * per-fetch fields, and init() resets them when a fetch ends.
 */
package com.zenlator.bgmlib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.zenlator.bgmlib.adapter.BgmBleAdapter;
import com.zenlator.bgmlib.entity.BgmHistoryEntity;
import com.zenlator.bgmlib.inter.Callback;
import com.zenlator.bgmlib.utils.LocationUtils;
import com.zenlator.bgmlib.utils.LogUtils;
import com.zenlator.blecomm.controller.BgmController;
import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.parser.BgmParser;

public class BgmManager {

    /**
     * Created eagerly with a private constructor, so every caller shares one manager and one
     * in-flight fetch.
     */
    private static BgmManager mInstance = new BgmManager();

    private BgmManager() {
    }

    public static BgmManager getInstance() {
        return mInstance;
    }

    private Context mContext;
    private BgmController mController;
    private Callback mCallback;
    /**
     * Last index to request, kept unwrapped; it can exceed 500, and requests past 500 are sent as
     * the value % 500.
     */
    private int mTargetEventIndex = 0;
    /**
     * Next index to request. A caller's 0 means only the newest record, and -1 means start just
     * after the newest record's index.
     */
    private int mGetEventIndex;
    /**
     * Index reported by the record in the reply to request 0.
     */
    private int mSaveIndex;
    /**
     * True until the reply to the initial request 0 has been handled, because that reply is
     * treated differently from all later ones.
     */
    private boolean hasGetRecentHistory = true;
    /**
     * Set while probing whether the start index lies past the newest index; the probe's reply
     * decides whether to read from 1 or to wrap past 500.
     */
    private boolean hasIndexRecentLessGet = false;
    /**
     * Guards against overlapping fetches: getHistory ignores calls while it is set, and loop
     * replies are dropped once it is cleared.
     */
    private boolean hasGetHistoryProcess;

    /**
     * Resets every per-session field, stops scanning and removes the pending timeout, so the next
     * getHistory starts from a clean state. This is separate from init(Context).
     */
    private void init() {
        LogUtils.error("初始化");
        BgmBleAdapter.getInstance().executeStopScan();
        handler.removeMessages(EVENT_MESSAGE_TIMEOUT);
        mCallback = null;
        mTargetEventIndex = 0;
        mGetEventIndex = 0;
        hasGetRecentHistory = true;
        hasIndexRecentLessGet = false;
        mSaveIndex = 0;
        hasGetHistoryProcess = false;
    }

    private static final int EVENT_COMPLETE = 1;
    private static final int EVENT_MESSAGE_TIMEOUT = 2;

    /**
     * Bound to the main looper, so completion and timeout callbacks run on the main thread; each
     * branch copies mCallback before init() nulls it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == EVENT_COMPLETE) {
                if (mCallback != null) {
                    // init() is called before the callback, so a new getHistory started from
                    // inside onComplete runs.
                    com.zenlator.bgmlib.inter.Callback callback = mCallback;
                    init();
                    callback.onComplete();
                }
            } else if (msg.what == EVENT_MESSAGE_TIMEOUT) {
                if (mCallback != null) {
                    com.zenlator.bgmlib.inter.Callback callback = mCallback;
                    init();
                    // Failure code 3 is shared with the failure of operations 3 and 65535 in the
                    // message callback.
                    callback.onFailure(3);
                }
            }
        }
    };

    /**
     * Must run before getHistory, which uses mController without a null check; registering the
     * entity class lets the reply for operation 5377 be cast to BgmHistoryEntity, and mContext
     * enables the permission checks.
     */
    public void init(Context context) {
        mContext = context;
        BgmBleAdapter.init(context);
        BleController.setBleAdapter(BgmBleAdapter.getInstance());
        BgmParser.setHistoryClass(BgmHistoryEntity.class);
        mController = new BgmController();
        // A single listener for all controller results: the operation code selects a branch, and
        // failures of operations 1, 2, 3 and 65535 end the fetch, each with its own failure code.
        mController.setMessageCallback(new BleController.MessageCallback() {
            @Override
            public void onReceive(int operation, boolean success, byte[] data) {
                LogUtils.error("operation :" + operation + ",success :" + success);
                switch (operation) {
                    case 1:
                        if (!success) {
                            if (mCallback != null) {
                                hasGetHistoryProcess = false;
                                Callback callback = mCallback;
                                init();
                                callback.onFailure(1);
                            }
                        }
                        break;
                    case 2:
                        if (!success) {
                            hasGetHistoryProcess = false;
                            if (mCallback != null) {
                                Callback callback = mCallback;
                                init();
                                callback.onFailure(2);
                            }
                        }
                        break;

//                  设备
                    case 3:
                    case 65535:
                        // Cleared whether or not the operation succeeded.
                        hasGetHistoryProcess = false;
                        if (!success) {
                            LogUtils.d("mCallback :" + mCallback);
                            Callback callback = mCallback;
                            init();
                            if (callback != null) {
                                callback.onFailure(3);
                            }
                        }
                        break;
                    // Record reply; a parsed eventValue of 0 marks an empty slot.
                    case 5377:
                        if (success) {
                            BgmHistoryEntity historyEntity = (BgmHistoryEntity) BgmParser.getHistory(data);
                            LogUtils.debug("HistoryEntity: " + historyEntity.toString());
                            // An empty reply to request 0 means the device holds no records
                            // (failure 7). An empty probe reply means nothing lies past the newest
                            // index, so reading restarts at 1 and runs up to mSaveIndex. Any other
                            // empty reply is ignored, leaving a timeout, if one is armed, to end
                            // the fetch.
                            if (historyEntity.eventValue == 0) {
                                if (hasGetRecentHistory) {
                                    LogUtils.debug("history null");
                                    Callback callback = mCallback;
                                    init();
                                    if (callback != null) {
                                        callback.onFailure(7);
                                    }
                                    return;
                                }
                                if (hasIndexRecentLessGet) {
                                    hasIndexRecentLessGet = false;
                                    //没记录  就传1
                                    mGetEventIndex = 1;
                                    mController.getHistory(mGetEventIndex);
                                    mTargetEventIndex = mSaveIndex;
                                    LogUtils.d("获取" + mGetEventIndex + "~" + mTargetEventIndex + "数据");
                                }
                                return;
                            }
                            // Reached only when the caller passed 0: the reply to request 0 is
                            // delivered as the result, and completion is posted to the handler.
                            if (mGetEventIndex == 0) {
                                LogUtils.e("mGetEventIndex == 0 返回最新");
                                if (mCallback != null) {
                                    mCallback.onReceiveHistory(historyEntity);
                                }
                                handler.sendEmptyMessage(EVENT_COMPLETE);
                                return;
                            }

                            // First reply. With mSaveIndex 120 and a requested 100, it asks for
                            // 100 with target 120. With -1 the start becomes 121, which exceeds
                            // 120, so record 121 is probed instead.
                            if (hasGetRecentHistory) {
                                hasGetRecentHistory = false;
                                mSaveIndex = historyEntity.eventIndex;
                                if (mGetEventIndex == -1) {
                                    mGetEventIndex = mSaveIndex + 1;
                                    LogUtils.debug("传入的eventIndex=-1，mGetEventIndex：" + mGetEventIndex);
                                }
                                LogUtils.error("mSaveIndex :" + mSaveIndex + ", mGetIndex :" + mGetEventIndex);
                                //获取传入记录到保存记录的数据
                                if (mSaveIndex >= mGetEventIndex) {
                                    mController.getHistory(mGetEventIndex);
                                    mTargetEventIndex = mSaveIndex;
                                    LogUtils.d("获取" + mGetEventIndex + "~" + mTargetEventIndex + "数据");
                                } else if (mSaveIndex < mGetEventIndex) {
                                    hasIndexRecentLessGet = true;
                                    LogUtils.d("获取下下一条看下数据是否为空 ：" + mGetEventIndex);
                                    mController.getHistory(mGetEventIndex);
                                }
                                return;
                            }
                            // A non-empty probe means records exist past the newest index, so the
                            // start index is requested again and reading runs up to mSaveIndex +
                            // 500. For mSaveIndex 30 and start 450, the target is 530 and the
                            // requests run 450..500, then 1..30.
                            if (hasIndexRecentLessGet) {
                                mController.getHistory(mGetEventIndex);
                                mTargetEventIndex = mSaveIndex + 500;
                                LogUtils.e("获取" + mGetEventIndex + "~" + mTargetEventIndex + "数据");
                                hasIndexRecentLessGet = false;
                                return;
                            }

                            // Drops replies that arrive after a failure or a timeout has ended the
                            // fetch.
                            if (!hasGetHistoryProcess) return;
                            LogUtils.e("保存数据 ：" + historyEntity.eventIndex);
                            if (mCallback != null) {
                                mCallback.onReceiveHistory(historyEntity);
                            }
                            // Advances by one per reply, whatever eventIndex the record itself
                            // carries.
                            mGetEventIndex++;
                            if (mGetEventIndex <= mTargetEventIndex) {
                                LogUtils.d("蓝牙获取第" + (mGetEventIndex % 500) + "条");
                                // Only indices above 500 are wrapped, so 500 is sent as 500 and
                                // 501 as 1.
                                if (mGetEventIndex > 500) {
                                    mController.getHistory(mGetEventIndex % 500);
                                } else {
                                    mController.getHistory(mGetEventIndex);
                                }
                                // Each loop request restarts a 4-second timeout; the initial
                                // request 0 and the probe are not covered by it.
                                handler.removeMessages(EVENT_MESSAGE_TIMEOUT);
                                //超过四秒未收到则超时
                                handler.sendEmptyMessageDelayed(EVENT_MESSAGE_TIMEOUT, 4000);
                            } else {
                                // Past the target, the last record's own index is compared with
                                // target % 500, and any records still below that are requested one
                                // at a time. For target 530, a final record 30 gives 30 < 30,
                                // which is false, so completion is posted.
                                if (historyEntity.eventIndex < mTargetEventIndex % 500) {
                                    LogUtils.d("补齐后面数据：" + (historyEntity.eventIndex + 1));
                                    mController.getHistory(historyEntity.eventIndex + 1);
                                    handler.removeMessages(EVENT_MESSAGE_TIMEOUT);
                                    //超过四秒未收到则超时
                                    handler.sendEmptyMessageDelayed(EVENT_MESSAGE_TIMEOUT, 4000);
                                } else {
                                    // Removed first, so the timeout cannot fire after
                                    // EVENT_COMPLETE is queued.
                                    handler.removeMessages(EVENT_MESSAGE_TIMEOUT);
                                    handler.sendEmptyMessage(EVENT_COMPLETE);
                                }
                            }

                        }
                        break;
                }
            }
        });
    }

    /**
     * Starts a fetch. callback must not be null, because the failure paths for codes 5, 6 and 4
     * call it directly, before any state changes; the permission checks run only once
     * init(Context) has set mContext.
     */
    public void getHistory(String deviceSn, int eventIndex, Callback callback) {
        if (mContext != null) {
            // From API 31 only BLUETOOTH_CONNECT is checked; below it, fine-location permission
            // and an enabled location service are both required.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.e("no permission ---->Manifest.permission.BLUETOOTH_CONNECT");
                    callback.onFailure(5);
                    return;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.e("no permission ---->Manifest.permission.BLUETOOTH_CONNECT");
                    callback.onFailure(5);
                    return;
                }
                if (!LocationUtils.isLocationServiceEnable(mContext)) {
                    callback.onFailure(6);
                    return;
                }
            }
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            callback.onFailure(4);
            return;
        }
        // A second call during a fetch returns without notifying its callback, and the first
        // callback stays in charge.
        if (hasGetHistoryProcess) {
            LogUtils.error("正在获取中...");
            return;
        }
        hasGetHistoryProcess = true;
        mCallback = callback;
        mGetEventIndex = eventIndex;
        mController.setName("GoChek");
        String sn = mController.getSn();
        // A serial that differs from the stored one clears the MAC kept for the previous serial.
        if (!TextUtils.isEmpty(sn) && !sn.equals(deviceSn)) {
            mController.setMac("");
        }
        mController.setSn(deviceSn);
        // The reply to request 0 is taken as the newest record, and its eventIndex seeds
        // mSaveIndex in the message callback.
        mController.getHistory(0);
    }


}

/*
 * Holds one parsed history record, filled through the setter hooks of the blecomm parser interface
 * and read through its public fields by BgmManager, which casts what BgmParser.getHistory returns
 * once this class is registered. Several hooks discard their values, so only the date, index,
 * value, flag and status booleans are kept.
 */
package com.zenlator.bgmlib.entity;

/**
 * 血糖历史记录
 */
public class BgmHistoryEntity implements com.zenlator.blecomm.parser.BgmHistoryEntity {

    public String dateTime;
    /**
     * BgmManager takes the first reply's value as the newest index and compares the last record's
     * value with the target.
     */
    public int eventIndex;
    /**
     * Set from _setBgValue; BgmManager treats 0 as an empty record slot.
     */
    public int eventValue;
    public int flag;
    public boolean hypo;
    public boolean hyper;
    public boolean ketone;
    public boolean preMeal;
    public boolean postMeal;
    public boolean invalid;
    public boolean controlSolution;

    @Override
    public void _setDatetime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * The temperature is not stored.
     */
    @Override
    public void _setTemperature(int temperature) {
    }

    @Override
    public void _setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public void _setBgValue(int value) {
        this.eventValue = value;
    }

    @Override
    public void _setReserved(int reserved) {
    }

    @Override
    public void _setHypo(boolean hypo) {
        this.hypo = hypo;
    }

    @Override
    public void _setHyper(boolean hyper) {
        this.hyper = hyper;
    }

    @Override
    public void _setKetone(boolean ketone) {
        this.ketone = ketone;
    }

    @Override
    public void _setPreMeal(boolean preMeal) {
        this.preMeal = preMeal;
    }

    @Override
    public void _setPostMeal(boolean postMeal) {
        this.postMeal = postMeal;
    }

    @Override
    public void _setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    @Override
    public void _setControlSolution(boolean controlSolution) {
        this.controlSolution = controlSolution;
    }

    @Override
    public void _setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    /**
     * Port, type, level and the reserved value are all discarded.
     */
    @Override
    public void _setEventPort(int eventPort) {

    }

    @Override
    public void _setEventType(int eventType) {

    }

    @Override
    public void _setEventLevel(int eventLevel) {

    }

    /**
     * Ignored, so eventValue holds only the value passed to _setBgValue.
     */
    @Override
    public void _setEventValue(int value) {

    }


    /**
     * Used in BgmManager's debug log for each record reply.
     */
    @Override
    public String toString() {
        return "{" +
                "dateTime='" + dateTime + '\'' +
                ", eventIndex=" + eventIndex +
                ", eventValue=" + eventValue +
                ", flag=" + flag +
                ", hypo=" + hypo +
                ", hyper=" + hyper +
                ", ketone=" + ketone +
                ", preMeal=" + preMeal +
                ", postMeal=" + postMeal +
                ", invalid=" + invalid +
                ", controlSolution=" + controlSolution +
                '}';
    }
}

/*
 * Turns one 18-byte history record into a new instance of the class registered with
 * setHistoryClass, which has to happen before any parse. The class needs a no-argument
 * constructor, because the instance is created by reflection. Fields are then decoded by offset,
 * with multi-byte values read big-endian.
 */
package com.zenlator.blecomm.parser;

import java.util.Locale;

public class BgmParser {

    private static Class<? extends BgmHistoryEntity> sHistoryClass;

    public static void setHistoryClass(Class<? extends BgmHistoryEntity> historyClass) {
        sHistoryClass = historyClass;
    }

    /**
     * An 18-byte history record: index (2); year - 2000, month, day, hour, minute, second;
     * temperature (signed); flag; glucose (2); reserved; event port, type, level; event value (2).
     */
    public static BgmHistoryEntity getHistory(byte[] record) {
        BgmHistoryEntity entity;
        try {
            // A missing or failing constructor surfaces as an unchecked IllegalStateException, not
            // as a checked exception.
            entity = sHistoryClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Read unsigned so that bit tests and the stored flag are 0..255.
        int flag = record[9] & 0xff;
        entity._setEventIndex(uint16(record, 0));
        // Only the year byte is read unsigned (0x80 adds 128, not -128); month to second are
        // formatted as they are, as signed bytes.
        entity._setDatetime(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                2000 + (record[2] & 0xff), record[3], record[4], record[5], record[6], record[7]));
        // Signed, so 0xFB gives -5.
        entity._setTemperature(record[8]);
        entity._setFlag(flag);
        // Bits 0 to 6 of the flag, e.g. 0b1011001 sets bits 0, 3, 4 and 6: hypo, preMeal, postMeal
        // and controlSolution.
        entity._setHypo((flag & 1) != 0);
        entity._setHyper((flag & 1 << 1) != 0);
        entity._setKetone((flag & 1 << 2) != 0);
        entity._setPreMeal((flag & 1 << 3) != 0);
        entity._setPostMeal((flag & 1 << 4) != 0);
        entity._setInvalid((flag & 1 << 5) != 0);
        entity._setControlSolution((flag & 1 << 6) != 0);
        entity._setBgValue(uint16(record, 10));
        entity._setReserved(record[12] & 0xff);
        entity._setEventPort(record[13] & 0xff);
        entity._setEventType(record[14] & 0xff);
        entity._setEventLevel(record[15] & 0xff);
        entity._setEventValue(uint16(record, 16));
        return entity;
    }

    private static int uint16(byte[] bytes, int offset) {
        // Big-endian unsigned, e.g. 0x01, 0x2C give 300.
        return (bytes[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff;
    }
}

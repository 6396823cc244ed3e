/*
 * Holds a byte count scaled into binary units by repeated division by 1024, as a whole part, the
 * truncated thousandths of the last division and a unit index. fromBytes divides until the number
 * is no larger than 10 to the power maxDigs, while fromUnitIndex divides until a requested unit
 * index; both stop at the last entry of UNITS. format and formatNumber then print the whole part
 * with two, one or no decimals depending on how many digits it has.
 */
package com.torlatra.atorrent.utils;

public class FileSize {
    /**
     * unitIndex must lie within 0 to 8, the range of UNITS.
     */
    public static String unitName(int unitIndex) {
        return UNITS[unitIndex];
    }

    /**
     * isIndex is never read; it only gives this constructor a signature apart from the maxDigs
     * one.
     */
    private FileSize(long size, int targetUnit, boolean isIndex) {
        value = size;

        int index = 0;
        long frac = 0;
        // Stops at targetUnit or at YB, whichever comes first.
        while (index != targetUnit) {
            if (index == (UNITS.length - 1)) {
                break;
            }
            // Truncated thousandths of size/1024. For 1536 this is 1536000/1024 - 1*1000 = 500,
            // which reads as 1.5.
            frac = (size * 1000) / 1024 - (size / 1024) * 1000;
            size /= 1024;
            ++index;
        }
        wholePart = size;
        fractionPart = frac;
        unitIndex = index;
    }

    public static FileSize fromBytes(long bytes, int maxDigs) {
        return new FileSize(bytes, maxDigs);
    }

    public static FileSize fromUnitIndex(long size, int unitIndex) {
        return new FileSize(size, unitIndex, true);
    }

    private FileSize(long size, int maxDigs) {
        value = size;
        // With maxDigs 3 the limit is 1000: 1536 bytes divides once to 1 KB with fraction 500,
        // while exactly 1000 stays in bytes because the test is strictly greater.
        long maxSize = (long) Math.pow(10, maxDigs);

        int index = 0;
        long frac = 0;
        while (size > maxSize) {
            if (index == (UNITS.length - 1)) {
                break;
            }
            frac = (size * 1000) / 1024 - (size / 1024) * 1000;
            size /= 1024;
            ++index;
        }
        wholePart = size;
        fractionPart = frac;
        unitIndex = index;        
    }

    final long value;
    final long wholePart;
    final long fractionPart;
    final int unitIndex;

    public long getWholePart() {
        // A negative whole part is reported as 0.
        return (wholePart < 0) ? 0 : wholePart;
    }

    public String format() {
        if (wholePart < 0) return formatNumber();
        // Byte values carry no fraction, so they go through toString as a plain count plus " B".
        if (unitIndex == 0) return toString();
        return formatNumber() + " " + getUnit();
    }

    public String formatNumber() {
        if (wholePart < 0) {
            return "0";
        }
        if (unitIndex == 0) {
            return String.valueOf(getWholePart());
        }
        // pos ends at 2 for one digit, 1 for two digits and 0 or less for more, which picks two,
        // one or no decimals below.
        long tmp = wholePart;
        int pos = 2;
        while ((tmp /= 10) > 0) {
            --pos;
        }
        switch(pos) {
            // A two-digit value gets one decimal: 15 with fraction 500 gives 15.5, any fraction
            // under 100 gives 15.0.
            case 1: return (fractionPart > 99) 
                    ? String.valueOf(wholePart) + "." + String.valueOf(fractionPart / 100)
                            : String.valueOf(wholePart) + ".0";
            // A one-digit value gets two decimals: fraction 500 gives 1.50, 50 gives 1.05 and 5
            // gives 1.00.
            case 2: return (fractionPart > 99) 
                    ? String.valueOf(wholePart) + "." + String.valueOf(fractionPart / 10)
                            : ((fractionPart > 9) 
                                    ? String.valueOf(wholePart) + ".0"+String.valueOf(fractionPart / 10)
                                            : String.valueOf(wholePart) + ".00");
        }
        return String.valueOf(wholePart);
    }

    public String getUnit() {
        return UNITS[unitIndex];
    }

    public int getUnitIndex() {
        return unitIndex;
    }

    @Override
    public String toString() {
        return getWholePart() + " " + getUnit();
    }

    private static final String[] UNITS = new String[] {
        "B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"
    };

}

// Stand-in for Google Fit's DataPoint, which can't be had here: one value of a data type over a
// time interval. A test makes step points with the public constructor and inserts them with
// Fitness.HistoryApi.insertDataPoint.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataType dataType;
    private final long startMillis;
    private final long endMillis;
    private final Value value;

    public DataPoint(DataType dataType, long startTime, long endTime, TimeUnit timeUnit, int value) {
        this.dataType = dataType;
        this.startMillis = timeUnit.toMillis(startTime);
        this.endMillis = timeUnit.toMillis(endTime);
        this.value = new Value(value);
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    /** Every stand-in type has one field, so the point's value is the value of that field. */
    public Value getValue(Field field) {
        return value;
    }

    /** The integer value, for summing. */
    public int getIntValue() {
        return value.asInt();
    }
}

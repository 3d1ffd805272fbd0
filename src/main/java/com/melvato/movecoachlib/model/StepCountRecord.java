/*
 * Holds one step-count reading with its timestamp and sensor uptime, and serializes it to JSON
 * with Gson.
 */
package com.melvato.movecoachlib.model;

import com.google.gson.Gson;

public class StepCountRecord {
    private static final String TAG = StepCountRecord.class.getSimpleName();
    private long stepsTaken;
    private long timestamp;
    private long sensorUptime;

    public StepCountRecord(long steps, long ts, long uptime) {
        this.stepsTaken = steps;
        this.timestamp = ts;
        this.sensorUptime = uptime;
    }

    public long getStepsTaken() {
        return stepsTaken;
    }

    public void setStepsTaken(long stepsTaken) {
        this.stepsTaken = stepsTaken;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getSensorUptime() {
        return sensorUptime;
    }

    public void setSensorUptime(long sensorUptime) {
        this.sensorUptime = sensorUptime;
    }

    /**
     * Gson writes the instance fields under their names (stepsTaken, timestamp, sensorUptime) and
     * skips the static TAG by default.
     */
    public String toJson() {
        Gson g = new Gson();
        return g.toJson(this);
    }
}

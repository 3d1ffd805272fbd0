/*
 * One instance keeps a single HighFiveData reference: setHighFiveData replaces it and
 * getHighFiveData returns the last one set, or null before any set.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.model.HighFiveData;

/**
 * Hands the high-five data to HighFivesActivity, in memory only. null clears it.
 */
public class HighFiveDataSingleton {

    private static final String TAG = HighFiveDataSingleton.class.getSimpleName();

    /**
     * Built when the class loads, so getInstance needs no lock or null check.
     */
    private static HighFiveDataSingleton ourInstance = new HighFiveDataSingleton();

    private HighFiveData highFiveData;

    private HighFiveDataSingleton() {
    }

    public static HighFiveDataSingleton getInstance() {
        return ourInstance;
    }

    public HighFiveData getHighFiveData() {
        return highFiveData;
    }

    public void setHighFiveData(HighFiveData highFiveData) {
        this.highFiveData = highFiveData;
    }
}

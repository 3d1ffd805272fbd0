/*
 * Plain holder pairing a coach's name with an image string; both start null.
 */
package com.melvato.movecoachlib.model;

/**
 * Simple coach model
 */

public class Coach {

    private static final String TAG = Coach.class.getSimpleName();

    public String name;

    public String image;

}

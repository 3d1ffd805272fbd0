/*
 * Mutable data holder for one individual leaderboard row; ranking is kept as text, points is a
 * nullable Double, and usePoints starts false.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class IndividualResultsItem {

    private static final String TAG = IndividualResultsItem.class.getSimpleName();


    public String ranking;
    public String imageUrl;
    public String name;
    public boolean usePoints = false;
    public Double points;
    public String goal;
    public String athleteType;
    public double totalDistance;
    public String athleteId;

}

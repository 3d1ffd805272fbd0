/*
 * Mutable data holder for one office or team leaderboard row. Per-user figures such as
 * distPerActive, distPerTotal and avgDistance are stored as given, not computed here. The Double
 * fields default to null and the int user counts default to 0 until a caller fills them. Separate
 * ids are kept for office, exec and subcomp.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class OfficeOrTeamResultsItem {

    private static final String TAG = OfficeOrTeamResultsItem.class.getSimpleName();

    public String ranking;
    public String imageUrl;
    public String name;
    public boolean usePoints = false;
    public Double points;
    public Double distance;
    public int totalUsers;
    public int activeUsers;
    public String activeTotal;
    public Double distPerActive;
    public Double distPerTotal;
    public Double avgDistance;
    public String activeTotalLabel;
    public String distanceLabel;
    public Double totalMiles;
    public Double normalizedPoints;
    public Double normalizedPointsActive;
    public String officeId;
    public String execId;
    public String subcompId;
    
}

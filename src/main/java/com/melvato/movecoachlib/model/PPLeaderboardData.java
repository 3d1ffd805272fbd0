/*
 * Parses a challenge leaderboard JSON response into public fields. The "challengeMeta" object
 * fills the challenge summary, and each entry under "leadboards" that is present and holds an
 * object becomes a Leaderboard tagged with its LeaderboardType. A JSONException in the parsing
 * constructor is caught and logged, so the object can come back partly filled: fields read before
 * the failure are set and the rest keep their defaults. Leaderboard is an inner, non-static class,
 * so it can only be created through an enclosing PPLeaderboardData instance.
 */
package com.melvato.movecoachlib.model;

import com.melvato.movecoachlib.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PPLeaderboardData {

    private static final String TAG = PPLeaderboardData.class.getSimpleName();

    public String challengeName = "";
    public String imageUrl = "";
    public String eventCode = "";
    public double goalDist = 0.0;
    public double percentComplete = 0.0;
    public double goalDistAcheived = 0.0;
    public boolean showCreateChallenges = false;

    public Leaderboard company = null;
    public Leaderboard office = null;
    public Leaderboard exec = null;
    public Leaderboard subcomp = null;
    public Leaderboard subcompany = null;

    /**
     * Reads its fields with opt methods, so a missing key gives "" or 0 instead of throwing; note
     * that the image key is the capitalized "Image".
     */
    public class Leaderboard { //(company, office, exec, subcomp, subcompany)
        public String imageUrl = "";
        public String name = "";
        public int participants = 0;
        /**
         * The parsing constructor overwrites this after construction, so a Leaderboard built any
         * other way stays COMPANY.
         */
        public LeaderboardType leaderboardType = LeaderboardType.COMPANY;
        public String id;

        public Leaderboard(JSONObject leaderBoard) {
            imageUrl = leaderBoard.optString("Image");
            name = leaderBoard.optString("name");
            participants = leaderBoard.optInt("participants");
            id = leaderBoard.optString("id");
        }
    }

    public enum LeaderboardType {
        COMPANY, OFFICE, EXEC, SUBCOMP, SUBCOMPANY
    }

    /**
     * Leaves every field at its default: empty strings, zeros, false, and null leaderboards.
     */
    public PPLeaderboardData() {

    }

    public PPLeaderboardData(JSONObject jsonResult) {
        try {
            // Each get call throws JSONException on a missing key or a wrong type, and the throw
            // skips all remaining fields, including every leaderboard.
            JSONObject jsonChallengeMeta = jsonResult.getJSONObject("challengeMeta");

            challengeName = jsonChallengeMeta.getString("challengeName");
            imageUrl = jsonChallengeMeta.getString("Image");
            eventCode = jsonChallengeMeta.getString("event_code");
            goalDist = jsonChallengeMeta.getDouble("goalDist");
            percentComplete = jsonChallengeMeta.getDouble("percentComplete");
            goalDistAcheived = jsonChallengeMeta.getDouble("goalDistanceAchieved");
            // Only the value 1 turns this on; for example, 0 or 2 both give false.
            showCreateChallenges = jsonChallengeMeta.getInt("createChallenge") == 1;

            // The key is spelled "leadboards" and is matched exactly as written.
            JSONObject jsonLeaderboards = jsonResult.getJSONObject("leadboards");

            // has() alone is not enough, because a key mapped to a string or to JSON null makes
            // optJSONObject return null; that entry is then skipped and the field stays null.
            if (jsonLeaderboards.has("company") && jsonLeaderboards.optJSONObject("company") != null) {
                Log.i(TAG, "company");
                company = new Leaderboard(jsonLeaderboards.optJSONObject("company"));
                company.leaderboardType = LeaderboardType.COMPANY;
            }

            if (jsonLeaderboards.has("office") && jsonLeaderboards.optJSONObject("office") != null) {
                Log.i(TAG, "office");
                office = new Leaderboard(jsonLeaderboards.optJSONObject("office"));
                office.leaderboardType = LeaderboardType.OFFICE;
            }

            if (jsonLeaderboards.has("exec") && jsonLeaderboards.optJSONObject("exec") != null) {
                Log.i(TAG, "exec");
                exec = new Leaderboard(jsonLeaderboards.optJSONObject("exec"));
                exec.leaderboardType = LeaderboardType.EXEC;
            }

            if (jsonLeaderboards.has("subcomp") && jsonLeaderboards.optJSONObject("subcomp") != null) {
                Log.i(TAG, "subcomp");
                subcomp = new Leaderboard(jsonLeaderboards.optJSONObject("subcomp"));
                subcomp.leaderboardType = LeaderboardType.SUBCOMP;
            }

            if (jsonLeaderboards.has("subcompany") && jsonLeaderboards.optJSONObject("subcompany") != null) {
                Log.i(TAG, "subcompany");
                subcompany = new Leaderboard(jsonLeaderboards.optJSONObject("subcompany"));
                subcompany.leaderboardType = LeaderboardType.SUBCOMPANY;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            android.util.Log.e(TAG, "Unable to parse json for leaderboard data!!");
        }
    }
}//end PPLeaderboardData

package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.model.Challenge;

/**
 * Hands the chosen challenge from the dashboard to the rules screen, in memory only.
 */
public class ChallengeSingleton {

    private static final String TAG = ChallengeSingleton.class.getSimpleName();

    private static ChallengeSingleton ourInstance = new ChallengeSingleton();

    private Challenge challenge;

    private ChallengeSingleton() {
    }

    public static ChallengeSingleton getInstance() {
        return ourInstance;
    }

    public Challenge getChallenge() {
        return challenge;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }
}

/*
 * Keeps one instance, created when the class loads, whose single field any caller can read or
 * replace. The spec lasts until it is replaced or the process ends.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.model.ChallengeSpec;

/**
 * Holds the challenge spec fetched at the start of challenge creation, in memory only.
 */
public class ChallengeSpecSingleton {

    private static final String TAG = ChallengeSpecSingleton.class.getSimpleName();

    private static ChallengeSpecSingleton ourInstance = new ChallengeSpecSingleton();

    /**
     * Null until the first setChallengeSpec call.
     */
    private ChallengeSpec challengeSpec;

    private ChallengeSpecSingleton() {
    }

    public static ChallengeSpecSingleton getInstance() {
        return ourInstance;
    }

    public ChallengeSpec getChallengeSpec() {
        return challengeSpec;
    }

    public void setChallengeSpec(ChallengeSpec challengeSpec) {
        this.challengeSpec = challengeSpec;
    }
}

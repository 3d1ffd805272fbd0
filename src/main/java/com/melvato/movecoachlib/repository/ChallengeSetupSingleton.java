/*
 * Keeps one instance, created when the class loads, whose single field any caller can read or
 * replace. The draft lasts until it is set to null or the process ends.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.model.ChallengeSetup;

/**
 * Holds the draft challenge in memory across the creation screens. null means no draft.
 */
public class ChallengeSetupSingleton {

    private static final String TAG = ChallengeSetupSingleton.class.getSimpleName();

    private static ChallengeSetupSingleton ourInstance = new ChallengeSetupSingleton();

    /**
     * Shared by reference; whoever gets it sees later changes made to the same object.
     */
    private ChallengeSetup challengeSetup;

    private ChallengeSetupSingleton() {
    }

    public static ChallengeSetupSingleton getInstance() {
        return ourInstance;
    }

    public ChallengeSetup getChallengeSetup() {
        return challengeSetup;
    }

    public void setChallengeSetup(ChallengeSetup challengeSetup) {
        this.challengeSetup = challengeSetup;
    }
}

// Stand-in for Google Fit's Fitness entry point, which can't be had here: the API token for
// GoogleApiClient.Builder.addApi and the in-memory History API (see HistoryApi).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {

    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");

    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }
}

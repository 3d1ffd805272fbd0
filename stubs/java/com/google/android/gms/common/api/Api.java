// Stand-in for Google Play services' Api token, which can't be had here: names an API
// (LocationServices.API, Fitness.HISTORY_API) that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}

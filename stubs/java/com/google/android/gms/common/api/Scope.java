// Stand-in for Google Play services' OAuth Scope, which can't be had here: keeps the scope URI a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}

// Stand-in for Google Play services' LocationServices entry point, which can't be had here: the
// API token for GoogleApiClient.Builder.addApi and the fused location API (see
// FusedLocationProviderApi for where its fixes come from).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}

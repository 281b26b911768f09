// Stand-in for Google Play services location (see LocationServices): the fused location client.
package com.google.android.gms.location;

import android.content.Context;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }
}

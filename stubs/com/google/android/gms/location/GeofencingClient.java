// Stand-in for Google Play services location (see LocationServices): the geofencing client.
package com.google.android.gms.location;

import android.content.Context;

public class GeofencingClient {

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }
}

// Stand-in for Google Play services location (see LocationServices): the geofencing client. The
// geofences it is given are kept for the process, as Play services keeps them for the device;
// enter() is Play services' side: the device is at a place, and each geofence around it has its
// pending intent sent with the event.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (geofences) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                intents.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (geofences) {
            for (String requestId : new ArrayList<>(intents.keySet())) {
                if (intents.get(requestId).equals(pendingIntent)) {
                    remove(requestId);
                }
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (geofences) {
            for (String requestId : requestIds) {
                remove(requestId);
            }
        }
        return Tasks.forResult(null);
    }

    private static void remove(String requestId) {
        geofences.remove(requestId);
        intents.remove(requestId);
    }

    /** The geofences registered now, by request id. */
    public static Map<String, Geofence> getRegistered() {
        synchronized (geofences) {
            return new LinkedHashMap<>(geofences);
        }
    }

    /** Play services' side: the device entered the geofences around the place. */
    public static void enter(Context context, double latitude, double longitude) throws PendingIntent.CanceledException {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        synchronized (geofences) {
            for (Geofence geofence : geofences.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, distance);
                if (distance[0] <= geofence.radius) {
                    entered.computeIfAbsent(intents.get(geofence.getRequestId()), key -> new ArrayList<>()).add(geofence.getRequestId());
                }
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> each : entered.entrySet()) {
            each.getKey().send(context, 0, new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, each.getValue()));
        }
    }
}

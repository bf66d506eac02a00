package com.sollanor.simlinkii.simlink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.sollanor.simlinkii.simlink.ride.RideDetailActivity;
import com.sollanor.simlinkii.simlink.ride.RideDetailEntity;

/**
 * Entry point of the ride screen: holds the look that RideDetailActivity reads and starts the
 * screen from a ride's JSON.
 */
public class LocationPlugin {
    /** Picks the dark or light look of RideDetailActivity; set from the ride's isDark. */
    public static boolean isDarkMode;

    /**
     * Reads the ride's JSON, whose keys are RideDetailEntity's field names, and starts
     * RideDetailActivity with the entity under the extra "rideDetailJson".
     */
    public static void startRideDetail(Context context, String rideDetailJson) {
        // A JSON of "null" gives a null entity, so no line below may dereference it unguarded.
        RideDetailEntity rideDetailEntity = new Gson().fromJson(rideDetailJson, RideDetailEntity.class);
        // A missing ride falls back to the light look.
        isDarkMode = rideDetailEntity != null && rideDetailEntity.isDark();
        Intent intent = new Intent(context, RideDetailActivity.class);
        intent.putExtra("rideDetailJson", rideDetailEntity);
        // Android refuses startActivity from a non-Activity context, such as the Application,
        // unless the intent opens a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

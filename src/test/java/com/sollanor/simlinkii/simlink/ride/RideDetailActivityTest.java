package com.sollanor.simlinkii.simlink.ride;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.sollanor.simlinkii.simlink.LocationPlugin;
import com.sollanor.simlinkii.simlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RideDetailActivityTest {
    static final String RIDE = "{rideTime:0,imgUrl:null,bumpDvcHistory:{ridingMileage:12500,ridingTime:1800000,highestSpeed:42.3},"
            + "gpsList:[{latitude:30.0,longitude:120.0,speed:5},{latitude:30.01,longitude:120.01,speed:10},"
            + "{latitude:30.02,longitude:120.0,speed:30},{latitude:30.03,longitude:120.02,speed:29.9}]}";

    static RideDetailActivity open(String json) {
        Application app = RuntimeEnvironment.getApplication();
        LocationPlugin.startRideDetail(app, json);
        RideDetailActivity activity = Robolectric.buildActivity(RideDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static String text(RideDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensRideWithItsStats() {
        RideDetailActivity activity = open(RIDE);
        assertEquals("12.5 km", text(activity, R.id.rideDistanceTextView));
        assertEquals("25.0 km/h", text(activity, R.id.aveSpeedTextView));
    }
}

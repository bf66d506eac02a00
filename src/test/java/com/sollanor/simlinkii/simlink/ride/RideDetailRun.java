/*
 * Reuses RideDetailActivityTest's static helpers, so the screen opens through LocationPlugin
 * exactly as in the tests and its map overlays are read by the same reflection. After opening it
 * waits for the car image, then prints the shown texts, map type, track size and marker positions,
 * and finally draws the decor view into a bitmap.
 */
package com.sollanor.simlinkii.simlink.ride;

import static com.sollanor.simlinkii.simlink.ride.RideDetailActivityTest.map;
import static com.sollanor.simlinkii.simlink.ride.RideDetailActivityTest.marker;
import static com.sollanor.simlinkii.simlink.ride.RideDetailActivityTest.open;
import static com.sollanor.simlinkii.simlink.ride.RideDetailActivityTest.text;
import static com.sollanor.simlinkii.simlink.ride.RideDetailActivityTest.track;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.sollanor.simlinkii.simlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Opens the ride screen from the JSON file named by -Dride, as the app does, under Robolectric as
 * the Android host; prints what it shows and saves a PNG of the window. Run by the README's
 * command; surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideDetailRun {
    @Test
    public void run() throws Exception {
        // Without -Dride the property is null and Paths.get fails before anything opens.
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("ride"))), "UTF-8");
        RideDetailActivity activity = open(json);
        ImageView car = activity.findViewById(R.id.ivCarImg);
        // Waits up to 100 × 50 ms for the car image, idling the looper each round so posted work
        // can set it; the loop ends early once a drawable appears.
        for (int i = 0; i < 100 && car.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("title:      " + text(activity, R.id.tvRideTitle));
        System.out.println("distance:   " + text(activity, R.id.rideDistanceTextView));
        System.out.println("avg speed:  " + text(activity, R.id.aveSpeedTextView));
        System.out.println("top speed:  " + text(activity, R.id.highSpeedTextView));
        System.out.println("ride time:  " + text(activity, R.id.rideTimeTextView));
        System.out.println("date:       " + text(activity, R.id.rideDateTextView));
        System.out.println("map type:   " + map(activity).getMapType());
        Polyline polyline = track(activity);
        // A ride with missing data has no track or markers, hence the null checks.
        System.out.println("track:      " + (polyline == null ? 0 : polyline.getPoints().size()) + " points");
        Marker start = marker(activity, R.drawable.icon_qidian), end = marker(activity, R.drawable.icon_zongdian);
        System.out.println("start:      " + (start == null ? "none" : start.getPosition()));
        System.out.println("end:        " + (end == null ? "none" : end.getPosition()));

        View window = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream fails if target does not exist. PNG
        // is lossless, so the quality argument has no effect.
        File png = new File("target/ride-detail.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}

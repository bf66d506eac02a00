/*
 * Drives RideDetailActivity under Robolectric along the app's own path: controller passes a
 * lenient JSON string to LocationPlugin.startRideDetail, takes the intent it recorded and builds
 * the activity from it, so the static dark flag and the entity extra both come from that call.
 * Helpers read views by id, the map type, and the overlays inside AMap by reflection, from which
 * track and marker pick the polyline and markers. Each test opens a fresh activity; RideDetailRun
 * reuses these static helpers.
 */
package com.sollanor.simlinkii.simlink.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BaseOverlay;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;
import com.sollanor.simlinkii.simlink.LocationPlugin;
import com.sollanor.simlinkii.simlink.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Native graphics gives Bitmap and Canvas real pixel storage, which RideDetailRun's screenshot
 * also needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideDetailActivityTest {
    /**
     * Unquoted keys pass Gson's lenient parsing. Mileage is in metres and time in milliseconds:
     * 12500 m over 1800000 ms is 12.5 km in half an hour, so 25.0 km/h and 00:30:00.
     */
    static final String HISTORY = "bumpDvcHistory:{ridingMileage:12500,ridingTime:1800000,highestSpeed:42.3}";
    /**
     * Speeds 9.9, 10, 30 and 29.9 sit on both sides of 10 and 30, so the texture check pins both
     * band boundaries.
     */
    static final String GPS = "gpsList:[{latitude:30.0,longitude:120.0,speed:9.9},{latitude:30.01,longitude:120.01,speed:10},"
            + "{latitude:30.02,longitude:120.0,speed:30},{latitude:30.03,longitude:120.02,speed:29.9}]";
    /**
     * Left without its closing brace so each test appends more fields, or just the brace.
     */
    static final String RIDE = "{rideTime:1700000000000," + HISTORY + "," + GPS;

    @Before
    public void useUtc() {
        // The expected date strings depend on the default zone; this setting is JVM-wide and
        // outlives the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The application context is not an Activity, so startRideDetail adds FLAG_ACTIVITY_NEW_TASK
     * and Robolectric only records the intent, which is then handed to buildActivity; idling the
     * looper after setup runs work posted during create and resume.
     */
    static ActivityController<RideDetailActivity> controller(String json) {
        Application app = RuntimeEnvironment.getApplication();
        LocationPlugin.startRideDetail(app, json);
        ActivityController<RideDetailActivity> controller = Robolectric.buildActivity(RideDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static RideDetailActivity open(String json) {
        return controller(json).get();
    }

    static String text(RideDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares images and backgrounds by the resource they were loaded from rather than by pixels.
     */
    static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static AMap map(RideDetailActivity activity) {
        return ((MapView) activity.findViewById(R.id.rideMapView)).getMap();
    }

    /** What the real AMap holds: the polyline and the markers the activity added. */
    @SuppressWarnings("unchecked")
    static List<BaseOverlay> overlays(RideDetailActivity activity) throws Exception {
        // Overlays sit behind AMap's private mapDelegate; the first Map-typed field reflection
        // lists on its GL overlay layer is taken as the store, and its values are copied into a
        // new list.
        Field delegate = AMap.class.getDeclaredField("mapDelegate");
        delegate.setAccessible(true);
        Object layer = ((IAMapDelegate) delegate.get(map(activity))).getGlOverlayLayer();
        for (Field field : layer.getClass().getDeclaredFields()) {
            if (!Map.class.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            return new ArrayList<>(((Map<String, BaseOverlay>) field.get(layer)).values());
        }
        throw new AssertionError("no overlays");
    }

    /**
     * Markers are told apart only by icon, via equality with a fresh descriptor for the same
     * resource; null when no marker uses it.
     */
    static Marker marker(RideDetailActivity activity, int icon) throws Exception {
        for (BaseOverlay overlay : overlays(activity)) {
            if (overlay instanceof Marker && ((Marker) overlay).getOptions().getIcon()
                    .equals(BitmapDescriptorFactory.fromResource(icon))) return (Marker) overlay;
        }
        return null;
    }

    static Polyline track(RideDetailActivity activity) throws Exception {
        for (BaseOverlay overlay : overlays(activity)) if (overlay instanceof Polyline) return (Polyline) overlay;
        return null;
    }

    @Test
    public void opensRideWithItsStats() {
        // With imgUrl null the car image is bg_che.
        RideDetailActivity activity = open(RIDE + ",imgUrl:null}");
        assertEquals("12.5 km", text(activity, R.id.rideDistanceTextView));
        assertEquals("25.0 km/h", text(activity, R.id.aveSpeedTextView));
        assertEquals("42.3 km/h", text(activity, R.id.highSpeedTextView));
        assertEquals("00:30:00", text(activity, R.id.rideTimeTextView));
        assertEquals("11-14 22:13", text(activity, R.id.rideDateTextView));
        assertEquals(R.drawable.bg_che, drawableId(((ImageView) activity.findViewById(R.id.ivCarImg)).getDrawable()));
    }

    @Test
    public void virtualExperienceShowsAveragePlusTenAsTopSpeed() {
        // Virtual rides show average plus 10 as top speed, ignoring highestSpeed: 25.0 + 10 =
        // 35.0. 1000 m in 500 ms is 7200.0 km/h; a zero riding time gives an average of 0.0, not a
        // division error, so top speed is 10.0.
        RideDetailActivity activity = open(RIDE + ",isVirtualExperience:true}");
        assertEquals("35.0 km/h", text(activity, R.id.highSpeedTextView));
        String shortRide = "{isVirtualExperience:true,bumpDvcHistory:{ridingMileage:1000,ridingTime:";
        activity = open(shortRide + "500}}");
        assertEquals("7200.0 km/h", text(activity, R.id.aveSpeedTextView));
        assertEquals("7210.0 km/h", text(activity, R.id.highSpeedTextView));
        activity = open(shortRide + "0}}");
        assertEquals("0.0 km/h", text(activity, R.id.aveSpeedTextView));
        assertEquals("10.0 km/h", text(activity, R.id.highSpeedTextView));
    }

    @Test
    public void drawsTrackBySpeedWithStartAndEndMarkers() throws Exception {
        RideDetailActivity activity = open(RIDE + "}");
        Polyline track = track(activity);
        LatLng first = new LatLng(30.0, 120.0), last = new LatLng(30.03, 120.02);
        assertEquals(Arrays.asList(first, new LatLng(30.01, 120.01), new LatLng(30.02, 120.0), last), track.getPoints());
        int[] textures = {R.drawable.amap_navi_lbs_custtexture_green, R.drawable.amap_navi_lbs_custtexture_slow,
                R.drawable.amap_navi_lbs_custtexture_bad, R.drawable.amap_navi_lbs_custtexture_slow};
        // 9.9 maps to green, 10 and 29.9 to slow, 30 to bad.
        for (int i = 0; i < textures.length; i++) {
            int index = track.getOptions().getCustomTextureIndex().get(i);
            assertEquals(BitmapDescriptorFactory.fromResource(textures[i]), track.getOptions().getCustomTextureList().get(index));
        }
        assertEquals(first, marker(activity, R.drawable.icon_qidian).getPosition());
        assertEquals(last, marker(activity, R.drawable.icon_zongdian).getPosition());
    }

    @Test
    public void buttonPlaysPausesAndReplayEndsOnFirstPoint() throws Exception {
        // The first sleep moves the car without idling the looper; the final loop waits up to 80 ×
        // 500 ms = 40 s for the button to return to icon_kaishi.
        RideDetailActivity activity = open(RIDE + "}");
        TextView button = activity.findViewById(R.id.buttonStart);
        Marker car = marker(activity, R.drawable.icon_guijiweizhi_1);
        LatLng first = new LatLng(30.0, 120.0);
        button.performClick();
        assertEquals(R.drawable.icon_zanting, drawableId(button.getBackground()));
        Thread.sleep(1000);
        assertNotEquals(first, car.getPosition());
        button.performClick();
        assertEquals(R.drawable.icon_kaishi, drawableId(button.getBackground()));
        LatLng paused = car.getPosition();
        Thread.sleep(500);
        assertEquals(paused, car.getPosition());
        // The third click resumes; at the end the button reverts and the car sits on the first
        // point again.
        button.performClick();
        for (int i = 0; i < 80 && drawableId(button.getBackground()) != R.drawable.icon_kaishi; i++) {
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(R.drawable.icon_kaishi, drawableId(button.getBackground()));
        assertEquals(first, car.getPosition());
    }

    @Test
    public void darkAndLightLook() {
        // Every startRideDetail call overwrites the static isDarkMode, so the light run is not
        // left dark.
        RideDetailActivity dark = open(RIDE + ",isDark:true}");
        assertEquals(AMap.MAP_TYPE_NIGHT, map(dark).getMapType());
        assertEquals(Color.WHITE, ((TextView) dark.findViewById(R.id.tvRideTitle)).getCurrentTextColor());
        assertEquals(R.drawable.white_arrow, drawableId(((ImageView) dark.findViewById(R.id.ivRideBack)).getDrawable()));
        RideDetailActivity light = open(RIDE + ",isDark:false}");
        assertEquals(AMap.MAP_TYPE_NORMAL, map(light).getMapType());
        assertEquals(R.drawable.black_arrow, drawableId(((ImageView) light.findViewById(R.id.ivRideBack)).getDrawable()));
    }

    @Test
    public void backArrowClosesScreen() {
        RideDetailActivity activity = open(RIDE + "}");
        activity.findViewById(R.id.ivRideBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingDataOpensBlankScreenWithoutTrack() throws Exception {
        // A JSON null yields no entity, a ride without bumpDvcHistory leaves distance blank, and
        // history with an empty gpsList draws nothing; in each case the button stays on
        // icon_kaishi and the map gets no overlays.
        for (String json : new String[]{"null", "{" + GPS + "}", "{" + HISTORY + ",gpsList:[]}"}) {
            RideDetailActivity activity = open(json);
            if (!json.contains(HISTORY)) assertEquals("", text(activity, R.id.rideDistanceTextView));
            TextView button = activity.findViewById(R.id.buttonStart);
            button.performClick();
            assertEquals(R.drawable.icon_kaishi, drawableId(button.getBackground()));
            assertTrue(overlays(activity).isEmpty());
        }
    }

    @Test
    public void destroyDuringReplayStopsIt() throws Exception {
        // Tearing down mid-replay must freeze the car: a further 500 ms and a looper idle leave it
        // where it stopped.
        ActivityController<RideDetailActivity> controller = controller(RIDE + "}");
        Marker car = marker(controller.get(), R.drawable.icon_guijiweizhi_1);
        controller.get().findViewById(R.id.buttonStart).performClick();
        Thread.sleep(500);
        controller.pause().stop().destroy();
        LatLng stopped = car.getPosition();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(stopped, car.getPosition());
    }

    @Test
    public void formatsDurationAndDate() {
        RideDetailActivity activity = open(RIDE + "}");
        // 360125000 ms is 100 h 2 min 5 s, so hours are not wrapped at 24 and may exceed two
        // digits.
        assertEquals("100:02:05", activity.getDuration(360125000L));
        assertEquals("10:00:10", activity.getDuration(36010000L));
        // Month-day hour:minute in the default zone, fixed to UTC by useUtc.
        assertEquals("03-07 14:05", activity.getUseDate(1678197900000L));
    }
}

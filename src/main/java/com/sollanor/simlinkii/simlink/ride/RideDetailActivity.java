/*
 * Shows one recorded ride. onCreate reads a RideDetailEntity from the launching intent, fills the
 * distance, speed, duration and date labels and the vehicle image, then draws the GPS track on an
 * AMap view and prepares a marker that replays it. Data flows from initData into rideGpsList,
 * which addPolylineInPlayGround and startMove both turn into LatLng lists through readLatLngs;
 * that call also refreshes the shared min/max bounds fields. The first startMove call only builds
 * the replay overlay, and later calls from the play button toggle it between moving and stopped,
 * tracked in currentStatus. Lifecycle callbacks are forwarded to the MapView, and the dark-mode
 * flag in LocationPlugin picks the colors throughout.
 */
package com.sollanor.simlinkii.simlink.ride;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.MovingPointOverlay;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sollanor.simlinkii.simlink.LocationPlugin;
import com.sollanor.simlinkii.simlink.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RideDetailActivity extends Activity {
    /**
     * Fetched from the map view in initMapViewParam and null until then.
     */
    private AMap mAMap;
    private MapView rideMapView;

    //平均速度/最高速度/骑行时间/骑行日期/骑行距离
    private TextView aveSpeedTextView, rideTimeTextView, highSpeedTextView, rideDateTextView, rideDistanceTextView;
    /**
     * Set once the track is drawn; startMove takes null here to mean there is no GPS data to
     * replay.
     */
    private Polyline mPolyline;
    private ArrayList<RideDetailEntity.RideGpsEntity> rideGpsList;
    private Button buttonStart;
    private ImageView ivCarImg;
    /**
     * Bounding box of the track, recomputed as a side effect of every readLatLngs call and read
     * right after it to fit the camera.
     */
    private double maxLat;
    private double minLat;
    private double maxLon;
    private double minLon;
    /**
     * Created on the first startMove call and reused afterwards; whether it exists switches
     * startMove between setup and play/pause toggling.
     */
    private MovingPointOverlay smoothMarker;
    private boolean isSmooth = false;
    /**
     * 0 means stopped or finished and 1 means moving; it decides the button icon and whether the
     * next tap starts or stops the marker.
     */
    private int currentStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        // Lets the layout draw under the status bar; the branch below replaces these flags and
        // adds the light-status-bar flag only in light mode, so the icons stay readable on the
        // light color.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (LocationPlugin.isDarkMode) {
            window.setStatusBarColor(getResources().getColor(R.color.dark_color));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            window.setStatusBarColor(getResources().getColor(R.color.light_color));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_ride_detail);
        initView();
        // The MapView must get onCreate with the saved state before initMapViewParam calls getMap.
        rideMapView.onCreate(savedInstanceState);
        // initData must run first because initMapViewParam draws only when rideGpsList has been
        // filled.
        initData();
        initMapViewParam();
    }

    private void initView() {
        rideMapView = findViewById(R.id.rideMapView);
        aveSpeedTextView = findViewById(R.id.aveSpeedTextView);
        rideTimeTextView = findViewById(R.id.rideTimeTextView);
        highSpeedTextView = findViewById(R.id.highSpeedTextView);
        rideDateTextView = findViewById(R.id.rideDateTextView);
        rideDistanceTextView = findViewById(R.id.rideDistanceTextView);
        buttonStart = findViewById(R.id.buttonStart);
        ivCarImg = findViewById(R.id.ivCarImg);


        TextView tvTitle = findViewById(R.id.tvRideTitle);
        LinearLayout llRideLayout = findViewById(R.id.llRideLayout);
        // Before the replay overlay exists, a tap runs the setup path of startMove; after that
        // each tap toggles the replay.
        buttonStart.setOnClickListener(view -> startMove(buttonStart));
        ImageView ivBack = findViewById(R.id.ivRideBack);
        ivBack.setOnClickListener(view -> finish());
        // Dark mode recolors the labels that would clash with the dark background, while light
        // mode keeps the description labels as laid out.
        if (LocationPlugin.isDarkMode) {
            llRideLayout.setBackgroundResource(R.color.dark_color);
            tvTitle.setTextColor(Color.WHITE);
            ivBack.setImageResource(R.drawable.white_arrow);
            ((TextView) findViewById(R.id.tvAveDescribeTextView)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.tvTimeDescribeTextView)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.tvHighDescribeTextView)).setTextColor(Color.WHITE);
            rideDateTextView.setTextColor(Color.WHITE);
        } else {
            llRideLayout.setBackgroundResource(R.color.light_color);
            tvTitle.setTextColor(Color.BLACK);
            ivBack.setImageResource(R.drawable.black_arrow);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            RideDetailEntity rideDetailEntity = (RideDetailEntity) intent.getSerializableExtra("rideDetailJson");
            // A missing entity or history ends setup early, leaving the labels with their layout
            // text and rideGpsList null, so no track is drawn.
            if (rideDetailEntity == null) return;
            RideDetailEntity.BumpDvcHistoryEntity bumpDvcHistory = rideDetailEntity.getBumpDvcHistory();
            if (bumpDvcHistory == null) return;
            // ridingMileage is taken as metres, so 12500 becomes 12.5 km, and a ridingTime of
            // 1800000 ms becomes 0.5 h below.
            double distance = (bumpDvcHistory.getRidingMileage()) / 1000f;
            // Float division keeps the sub-second part of ridingTime.
            double time = bumpDvcHistory.getRidingTime() / 1000f / 3600f;
            setTextContent(rideDistanceTextView, String.format("%.1f", distance), " km", 24);
            // With the figures above, v is 12.5 / 0.5 = 25.0 km/h. A ridingTime of 0 gives 0 km/h.
            double v = time > 0 ? distance / time : 0;
            setTextContent(aveSpeedTextView, String.format("%.1f", v), " km/h", 19);
            // For a virtual experience the top speed is derived as the average plus 10, so 25.0
            // km/h shows as 35.0 km/h; otherwise the stored highestSpeed is shown.
            if (rideDetailEntity.isVirtualExperience()) {
                setTextContent(highSpeedTextView, String.format("%.1f", v + 10), " km/h", 19);
            }else {
                setTextContent(highSpeedTextView, String.format("%.1f", rideDetailEntity.getBumpDvcHistory().getHighestSpeed()), " km/h", 19);
            }
            // The unit is empty because getDuration already returns an hh:mm:ss string, so only
            // the size and color spans of the value apply.
            setTextContent(rideTimeTextView, getDuration(bumpDvcHistory.getRidingTime()), "", 19);
            rideDateTextView.setText(getUseDate(rideDetailEntity.getRideTime()));
            rideGpsList = rideDetailEntity.getGpsList();

            // The same drawable is shown while loading, when the URL is null and when loading
            // fails.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.bg_che)
                    .fallback(R.drawable.bg_che)
                    .error(R.drawable.bg_che);

            Glide.with(this)
                    .load(rideDetailEntity.getImgUrl())
                    .apply(options)
                    .into(ivCarImg);

        }
    }

    private void initMapViewParam() {
        // Only the first call gets the map and sets its theme, labels and buildings; the gesture
        // settings below are applied on every call.
        if (mAMap == null) {
            mAMap = rideMapView.getMap();
            if (LocationPlugin.isDarkMode) {
                mAMap.setMapType(AMap.MAP_TYPE_NIGHT);// 夜景地图
            }
            mAMap.showMapText(true);
            mAMap.showBuildings(true);
        }
        UiSettings mUiSettings = mAMap.getUiSettings();
        mUiSettings.setTiltGesturesEnabled(false);// 设置地图是否允许倾斜
        mUiSettings.setRotateGesturesEnabled(false);//不可旋转
        mUiSettings.setZoomGesturesEnabled(false);//不可缩放
        mUiSettings.setZoomControlsEnabled(false);//设置缩放是否显示


        mUiSettings.setLogoBottomMargin(-200);
        // readLatLngs reads index 0 without a size check, so the track is drawn only for a
        // non-empty list.
        if (rideGpsList != null && rideGpsList.size() != 0) setLine(rideMapView);
    }

    /**
     * Draws the colored track, then calls startMove once so the markers and replay overlay are
     * ready; the marker stays still until the button is tapped.
     */
    public void setLine(View view) {
        addPolylineInPlayGround();
        startMove(view);
    }

    public void startMove(View view) {
        if (smoothMarker != null) {
            if (currentStatus == 0) {
                smoothMarker.startSmoothMove();
                currentStatus = 1;
                isSmooth = true;
            } else {
                currentStatus = 0;
                smoothMarker.stopMove();
            }
            buttonStart.setBackgroundResource(currentStatus == 0 ? R.drawable.icon_kaishi : R.drawable.icon_zanting);
        } else {
            // A tap with no drawn track does nothing.
            if (mPolyline == null) return;
            // Rebuilding the list also refreshes the bounding box used just below.
            List<LatLng> list = readLatLngs();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(minLat, minLon));
            builder.include(new LatLng(maxLat, maxLon));
            // 150 is the padding around the track when fitting the camera.
            mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
            mAMap.addMarker(new MarkerOptions().position(list.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_qidian)));
            mAMap.addMarker(new MarkerOptions().position(list.get(list.size() - 1)).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_zongdian)));
            if (smoothMarker == null) {
                Marker carMarker = mAMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_guijiweizhi_1)).anchor(0.5f, 0.5f));
                smoothMarker = new MovingPointOverlay(mAMap, carMarker);
            }
            LatLng drivePoint = list.get(0);
            // pair.first is an index into list; the entry there is replaced by the start point,
            // and the replay covers list from that index to the end.
            Pair<Integer, LatLng> pair = SpatialRelationUtil.calShortestDistancePoint(list, drivePoint);
            list.set(pair.first, drivePoint);
            // subList is a view of list, so the replay points and the reset below share the same
            // entries.
            List<LatLng> subList = list.subList(pair.first, list.size());
            smoothMarker.setPoints(subList);
            // The duration is fixed whatever the number of points, so a longer track is crossed
            // faster.
            smoothMarker.setTotalDuration(30);
            smoothMarker.setMoveListener(v -> {
                try {
                    // UI changes from the move listener are posted to the main thread.
                    runOnUiThread(() -> {
                        // The listener reports the remaining distance, and 0 means the marker has
                        // reached the end.
                        // 移动结束后复位到起点
                        if (v == 0) {
                            currentStatus = 0;
                            buttonStart.setBackgroundResource(R.drawable.icon_kaishi);
                            isSmooth = false;
                            // list.get(0) is the start point, so the marker jumps back and the
                            // next tap replays from the beginning.
                            smoothMarker.setPosition(list.get(0));
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });

        }

    }

    private void addPolylineInPlayGround() {
        List<LatLng> list = readLatLngs();
        List<BitmapDescriptor> colorsList = new ArrayList<>();
        List<BitmapDescriptor> bitmapDescriptors = new ArrayList<>();
        bitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.amap_navi_lbs_custtexture_bad));
        bitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.amap_navi_lbs_custtexture_slow));
        bitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.amap_navi_lbs_custtexture_green));
        List<Integer> indexList = new ArrayList<>();
        // One texture per point, chosen by that point's speed: below 10 green, below 30 the slow
        // texture, otherwise the bad one, so a speed of 25 picks index 1. indexList maps point i
        // to colorsList entry i, which lines up because list is built from rideGpsList in the same
        // order.
        for (int i = 0; i < list.size(); i++) {
            RideDetailEntity.RideGpsEntity rideGpsEntity = rideGpsList.get(i);
            if (rideGpsEntity.getSpeed() < 10) colorsList.add(bitmapDescriptors.get(2));
            else if (rideGpsEntity.getSpeed() < 30) colorsList.add(bitmapDescriptors.get(1));
            else colorsList.add(bitmapDescriptors.get(0));
            indexList.add(i);
        }
        mPolyline = mAMap.addPolyline(new PolylineOptions().
                setCustomTextureList(colorsList).setCustomTextureIndex(indexList).setUseTexture(true)
                .addAll(list)
                .useGradient(true)
                .width(48));
        // Fits the camera to the bounds that readLatLngs computed at the top of this method.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(minLat, minLon));
        builder.include(new LatLng(maxLat, maxLon));
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
    }

    private List<LatLng> readLatLngs() {
        List<LatLng> points = new ArrayList<>();
        // The bounds are seeded with the first point, so an empty list throws here; the callers
        // reach this only with a non-empty list.
        maxLat = rideGpsList.get(0).getLatitude();
        minLat = rideGpsList.get(0).getLatitude();
        maxLon = rideGpsList.get(0).getLongitude();
        minLon = rideGpsList.get(0).getLongitude();
        for (RideDetailEntity.RideGpsEntity rideGpsEntity : rideGpsList) {
            if (maxLat < rideGpsEntity.getLatitude()) maxLat = rideGpsEntity.getLatitude();
            if (minLat > rideGpsEntity.getLatitude()) minLat = rideGpsEntity.getLatitude();
            if (maxLon < rideGpsEntity.getLongitude()) maxLon = rideGpsEntity.getLongitude();
            if (minLon > rideGpsEntity.getLongitude()) minLon = rideGpsEntity.getLongitude();
            // Points keep the order of rideGpsList, so index i matches GPS entry i.
            points.add(new LatLng(rideGpsEntity.getLatitude(), rideGpsEntity.getLongitude()));
        }
        return points;
    }

    /**
     * Draws the value in contentSize dp and the unit in 12 dp, with a dimmer unit color in light
     * mode. For example, "25.0" + " km/h".
     */
    private void setTextContent(TextView textView, String content, String unit, int contentSize) {
        Spannable span = new SpannableString(content + unit);
        // The value span covers the characters up to content.length() and the unit spans cover the
        // rest; with an empty unit the unit spans have zero length and change nothing.
        span.setSpan(new AbsoluteSizeSpan(contentSize, true), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new ForegroundColorSpan(LocationPlugin.isDarkMode ? Color.WHITE : this.getResources().getColor(R.color.color_black)), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(12, true), content.length(), content.length() + unit.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new ForegroundColorSpan(LocationPlugin.isDarkMode ? Color.WHITE : this.getResources().getColor(R.color.color_black_99)), content.length(), content.length() + unit.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(span);
    }

    /**
     * Splits whole seconds into hours, minutes and seconds and pads each to two digits, so 3725000
     * ms gives 3725 s and "01:02:05". Leftover milliseconds are dropped, and hours above 99 print
     * with more digits.
     */
    public String getDuration(long milliSecond) {
        long seconds = milliSecond / 1000;
        long hour = seconds / 3600;
        long minute = (seconds % 3600) / 60;
        long second = (seconds % 3600) % 60;
        return (hour > 9 ? hour : ("0" + hour)) + ":" + (minute > 9 ? minute : ("0" + minute)) + ":" + (second > 9 ? second : ("0" + second));
    }

    /**
     * Formats epoch milliseconds as month-day and 24-hour time in the default time zone, without
     * the year; the long is boxed, and DateFormat.format takes a Number as milliseconds.
     */
    public String getUseDate(long milliSecond) {
        SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mFormat.format(milliSecond);
    }

    /**
     * MapView needs each of these lifecycle calls forwarded to manage its rendering and saved
     * state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        rideMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        rideMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        rideMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smoothMarker != null) {
            // The listener is cleared before destroy so that no end-of-move callback touches the
            // views of a finished activity.
            smoothMarker.setMoveListener(null);
            smoothMarker.destroy();
        }
        rideMapView.onDestroy();
    }
}

/*
 * Serializable data holder for one ride, passed to the detail screen as an intent extra. The outer
 * object carries the ride start time, the virtual-experience flag and the image URL, and it holds
 * two nested parts: a history summary and the ordered GPS points. The nested types have no
 * setters, and RideGpsEntity gets its values through its constructor.
 */
package com.sollanor.simlinkii.simlink.ride;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The screen reads rideTime as epoch milliseconds for the date label and turns the
 * virtual-experience flag into a derived top speed.
 */
public class RideDetailEntity implements Serializable {
    /**骑行时间*/
    private long rideTime;
    /**是否虚拟体验*/
    private boolean isVirtualExperience;
    /**暗黑主题*/
    private boolean isDark;
    /**gps集合*/
    private ArrayList<RideGpsEntity> gpsList;
    /**骑行历史信息*/
    private BumpDvcHistoryEntity bumpDvcHistory;
    /**
     * URL of the vehicle image that Glide loads; null shows the fallback drawable.
     */
    private String imgUrl;

    /**
     * The detail screen takes its theme from LocationPlugin, not from this flag.
     */
    public boolean isDark() {
        return isDark;
    }

    public void setDark(boolean dark) {
        isDark = dark;
    }

    /**
     * Ordered track points; the screen draws and replays them in this order and needs at least one
     * to draw anything.
     */
    public ArrayList<RideGpsEntity> getGpsList() {
        return gpsList;
    }

    public BumpDvcHistoryEntity getBumpDvcHistory() {
        return bumpDvcHistory;
    }

    public long getRideTime() {
        return rideTime;
    }

    public void setRideTime(long rideTime) {
        this.rideTime = rideTime;
    }

    public boolean isVirtualExperience() {
        return isVirtualExperience;
    }

    public void setVirtualExperience(boolean virtualExperience) {
        isVirtualExperience = virtualExperience;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * Prints only isDark, the points and the history, leaving out rideTime, the virtual flag and
     * the image URL.
     */
    @Override
    public String toString() {
        return "RideDetailEntity{" +
                "isDark=" + isDark +
                ", gpsList=" + gpsList +
                ", bumpDvcHistory=" + bumpDvcHistory +
                '}';
    }

    /**
     * Summary of one riding record; the screen reads ridingMileage as metres, ridingTime as
     * milliseconds and highestSpeed as the value for the km/h label.
     */
    public static class BumpDvcHistoryEntity implements Serializable {
        /**骑行历史id*/
        private int id;
        /**设备基础信息id*/
        private int dvcBaseId;
        /**里程数*/
        private int ridingMileage;
        /**最高速度*/
        private double highestSpeed;
        /**开始点*/
        private String addressStart;
        /**结束点*/
        private String addressEnd;
        private String imgUrl;
        private long gmtStart;
        private long gmtEnd;
        private int isPermit;
        /**
         * Duration in milliseconds; the screen divides it by 3600000 to get hours and formats it
         * as hh:mm:ss.
         */
        private long ridingTime;

        public int getId() {
            return id;
        }

        public int getDvcBaseId() {
            return dvcBaseId;
        }

        public int getRidingMileage() {
            return ridingMileage;
        }

        public double getHighestSpeed() {
            return highestSpeed;
        }

        public String getAddressStart() {
            return addressStart;
        }

        public String getAddressEnd() {
            return addressEnd;
        }

        public long getGmtStart() {
            return gmtStart;
        }

        public long getGmtEnd() {
            return gmtEnd;
        }

        public int getIsPermit() {
            return isPermit;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public long getRidingTime() {
            return ridingTime;
        }

        /**
         * ridingTime is not included in this text.
         */
        @Override
        public String toString() {
            return "BumpDvcHistoryEntity{" +
                    "id=" + id +
                    ", dvcBaseId=" + dvcBaseId +
                    ", ridingMileage=" + ridingMileage +
                    ", highestSpeed=" + highestSpeed +
                    ", addressStart='" + addressStart + '\'' +
                    ", addressEnd='" + addressEnd + '\'' +
                    ", imgUrl='" + imgUrl + '\'' +
                    ", gmtStart=" + gmtStart +
                    ", gmtEnd=" + gmtEnd +
                    ", isPermit=" + isPermit +
                    '}';
        }
    }

    /**
     * One GPS sample; its speed picks the track texture, with thresholds at 10 and 30.
     */
    public static class RideGpsEntity implements Serializable {
        /**纬度*/
        private double latitude;
        /**经度*/
        private double longitude;
        /**方向*/
        private double angle;
        /**骑行历史id*/
        private int dvcHistoryId;
        /**速度*/
        private double speed;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getSpeed() {
            return speed;
        }

        /**
         * The only way to set a point's fields, since the class has no setters.
         */
        public RideGpsEntity(double latitude, double longitude, double angle, int dvcHistoryId, double speed) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.angle = angle;
            this.dvcHistoryId = dvcHistoryId;
            this.speed = speed;
        }

        @Override
        public String toString() {
            return "RideGpsEntity{" +
                    "latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", angle=" + angle +
                    ", dvcHistoryId=" + dvcHistoryId +
                    ", speed=" + speed +
                    '}';
        }
    }
}

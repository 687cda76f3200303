/*
 * Mutable record for one row of the lists built with MyAdapter, which shows image, name, info and
 * distance; the other fields travel with the row for other callers. image is an int resource id
 * that MyAdapter passes to setImageResource.
 */
package com.solrivex.finder.ui.map.ui.dashboard;

public class UserEntity {
    private int image;
    private String uuid;
    private String tid;
    private String name;
    private String info;
    /**
     * Both coordinates are kept as strings, so any arithmetic needs parsing first.
     */
    private String lat;
    private String lng;
    private String time;
    /**
     * Stored as display text. MyAdapter passes it straight to setText, so any formatting must be
     * done before it is set.
     */
    private String distance;
    private String poi;

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }
}

/*
 * Mutable holder for one reminder entry: identifier, title, subtitle, creation time and a
 * coordinate pair, with plain getters and setters and no checks.
 */
package com.solrivex.finder.ui.remind;

public class RemindEntity {
    private String uuid;
    private String title;
    private String subTitle;
    /**
     * Kept as text; nothing here parses or validates it.
     */
    private String createTime;
    /**
     * Both coordinates read 0.0 until set.
     */
    private double lat;
    private double lng;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}

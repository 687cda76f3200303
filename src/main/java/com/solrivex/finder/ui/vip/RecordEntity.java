/*
 * Holder for one purchase record's four display fields, all text, which RecordAdapter sets
 * straight into its row views.
 */
package com.solrivex.finder.ui.vip;

public class RecordEntity {
    private String name;
    /**
     * Text rather than a number, so it can go directly to TextView.setText.
     */
    private String count;
    private String endTime;
    private String createTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}

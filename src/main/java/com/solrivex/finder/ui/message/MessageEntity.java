/*
 * Mutable record of one message: who sent it and to whom, its text, when it was created, a link,
 * two int codes and an image id. Each field has a plain getter and setter with no checks, so unset
 * strings stay null and unset ints stay 0.
 */
package com.solrivex.finder.ui.message;

public class MessageEntity {
    private String uuid;
    private String title;
    private String fromUser;
    private String fromUserName;
    private String toUser;
    private String content;
    /**
     * state and type are raw ints whose meaning is set by the callers; 0 also means unset.
     */
    private int state;
    private int type;
    /**
     * Kept as a string in whatever format it was set with; nothing here parses it.
     */
    private String createTime;
    private String url;
    /**
     * An int resource id, like UserEntity.image, which MyAdapter passes to setImageResource.
     */
    private int image;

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

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }
}

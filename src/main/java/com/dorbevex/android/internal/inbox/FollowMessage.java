/*
 * Plain data object behind the Message interface. Each field has a setter, and each interface
 * getter returns the stored value as is, with no copying or checks. The layout and type constants
 * name values for layout and messageType, but the setters accept any string. isPush and isInApp
 * decide which archive InboxManager.save uses.
 */
package com.dorbevex.android.internal.inbox;

import com.norlenor.NorleNor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Mutable holder behind NorleNor.Message, filled through setters; fields stay null or false
 * until set.
 */
public class FollowMessage implements NorleNor.Message {

    public static final String LAYOUT_FULL_SCREEN = "fullscreen";
    public static final String LAYOUT_NOTIFICATION = "notif";
    public static final String LAYOUT_POPUP = "popup";

    public static final String TYPE_EVALUATION = "evaluation";
    public static final String TYPE_TEMPLATE = "template";
    public static final String TYPE_URL = "url";
    public static final String TYPE_NATIVE = "native";

    private String id;
    private String campaignId;
    private String body;
    private Date receivedDate;
    private String title;
    private String deepLinkUrl;
    private String category;
    private boolean isRead;
    private String layout;
    private String messageType;
    /**
     * Starts as an empty map, so getParams returns non-null unless setParams is given null.
     */
    private Map<String, String> params = new HashMap<>();
    private JSONObject rawData;
    private String url;
    private boolean isInApp;
    /**
     * The two flags are independent and both may be true; InboxManager.save then prefers the push
     * archive when push archiving is on.
     */
    private boolean isPush;

    public void setTitle(String title){
        this.title = title;
    }

    public void setBody(String body){
        this.body = body;
    }

    public void setCampaignId(String campaignId){
        this.campaignId = campaignId;
    }

    public void setDeepLinkUrl(String deepLinkUrl){
        this.deepLinkUrl = deepLinkUrl;
    }

    public void setCategory(String category){
        this.category = category;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setIsRead(boolean isRead){
        this.isRead = isRead;
    }

    public void setLayout(String layout){
        this.layout = layout;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through getParams.
     */
    public void setParams(Map<String, String> params){
        this.params = params;
    }

    public void setRawData(JSONObject rawData){
        this.rawData = rawData;
    }

    public void setReceivedDate(Date receivedDate){
        this.receivedDate = receivedDate;
    }

    public void setMessageType(String messageType){
        this.messageType = messageType;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public void setIsInApp(boolean isInApp){
        this.isInApp = isInApp;
    }

    public void setIsPush(boolean isPush){
        this.isPush = isPush;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public Date getReceivedDate() {
        return receivedDate;
    }

    @Override
    public boolean isRead() {
        return isRead;
    }

    @Override
    public String getMessageType() {
        return messageType;
    }

    @Override
    public JSONObject getRawData() {
        return rawData;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getLayout() {
        return layout;
    }

    @Override
    public boolean isInApp() {
        return isInApp;
    }

    @Override
    public boolean isPush() {
        return isPush;
    }
}

/*
 * Holds one playable media item: its URL and a Uri parsed from it on demand, feed and author ids,
 * codec hints (an SPS/PPS string and an H.265 flag), bitrate and gear, and a free-form extras map.
 * setUrl passes the input through PlayerNetManager's protocol check and then the UrlChecker.
 * Before storing, it resets urlType to NORMAL and drops the cached Uri, so the next getUri parses
 * the new URL. The Uri field is transient, so after deserialization getUri rebuilds it from the
 * stored URL.
 */
package com.valdanor.pdd_av_fundation.pddplayer.source;

import android.net.Uri;
import android.text.TextUtils;

import com.media.tronplayer.net.PlayerNetManager;
import com.valdanor.pinduoduo.aop_defensor.SafeUtil;

import java.io.Serializable;
import java.util.HashMap;

public class MediaSource implements Serializable {

    protected String url;

    private String feedId;

    private String authorId;

    protected int urlType;
    /**
     * The same checker rewrites input to both setUrl and setUri.
     */
    private UrlChecker mChecker = new UrlChecker();
    private String playerPageFrom;

    protected String mSpsPps;
    protected boolean mIsH265;

    private long bitrate;
    private String gear;

    public String getPlayerPageFrom() {
        return playerPageFrom;
    }

    public void setPlayerPageFrom(String playerPageFrom) {
        this.playerPageFrom = playerPageFrom;
    }

    public void setLasMPD(String lastMPD) {
        setLasMPD(lastMPD, 0);
    }

    public void setLasMPD(String lastMPD, int status) {

    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public void setGear(String gear) {
        this.gear = gear;
    }

    public String getGear() {
        return gear;
    }

    public long getBitrate() {
        return bitrate;
    }

    public interface UrlType {
        int NORMAL = 0;
        int CACHED = 1;
    }

    /**
     * Null until setExtra or the first addExtra call, and getExtra returns this live map rather
     * than a copy.
     */
    protected HashMap<String, Object> extra;

    public HashMap<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(HashMap<String, Object> extra) {
        this.extra = extra;
    }

    /**
     * Creates the map on first use, so callers can add entries without checking for null first.
     */
    public void addExtra(String key, Object value) {
        if (extra == null) {
            extra = new HashMap<>();
        }

        SafeUtil.put(extra, key, value);
    }

    public String getUrl() {
        return url;
    }

    /**
     * The protocol check runs first and its result decides the path: null or empty skips the
     * checker and is stored as is, which leaves getUri returning null.
     */
    public void setUrl(String url) {
        String checkUrl = PlayerNetManager.getInstance().checkChangeProtocol(url);
        // Clears the Uri cached from the previous URL. Without this, getUri would keep returning
        // the old address after the URL changed.
        resetSource();
        if(!TextUtils.isEmpty(checkUrl)){
            this.url = mChecker.check(checkUrl);
        }
        else{
            this.url = checkUrl;
        }
    }

    private void resetSource(){
        urlType = UrlType.NORMAL;
        uri = null;
    }

    public int getUrlType() {
        return urlType;
    }

    /**
     * setUrl always resets urlType to NORMAL, so CACHED has to be set again after every URL
     * change.
     */
    public boolean isNeedCacheUrl() {
        return urlType == UrlType.CACHED;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    /**
     * Transient, so this is null after deserialization and getUri re-parses it from url.
     */
    protected transient Uri uri;

    public Uri getUri() {
        if (uri == null && !TextUtils.isEmpty(getUrl())) {
            uri = Uri.parse(getUrl());
        }
        return uri;
    }

    /**
     * Only changes the Uri. url is left as it was, so getUrl and getUri can point to different
     * addresses after this call.
     */
    public void setUri(Uri uri) {
        if(uri != null && !TextUtils.isEmpty(uri.toString())){
            this.uri = Uri.parse(mChecker.check(uri.toString()));
        }
        else{
            this.uri = uri;
        }
    }

    /**
     * Returns the same field as getUrl, which already holds the value rewritten by setUrl.
     */
    public String getOriginUrl() {
        return url;
    }

    /**
     * SPS PPS信息
     */
    public String getSpsPps() {
        return mSpsPps;
    }

    public void setSpsPps(String mSpsPps) {
        this.mSpsPps = mSpsPps;
    }

    public boolean getIsH265() {
        return mIsH265;
    }

    public void setIsH265(boolean isH265) {
        mIsH265 = isH265;
    }
}

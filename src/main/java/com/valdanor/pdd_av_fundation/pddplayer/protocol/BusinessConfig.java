/*
 * Holds one business's player configuration: ids, a config id, a play policy and two lists of
 * PlayerOption read from different keys. getTronOptions merges the two lists on each read.
 * coverOptions merges caller options into tronOptions only, replacing entries that
 * PlayerOption.equals matches (same category and optName) and appending the rest.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.f;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BusinessConfig {
    @SerializedName("business_id")
    private String businessId;
    @SerializedName("sub_business_id")
    private String subBusinessId;
    /**
     * Default 1, the same value as PlayerProtocol.PLAYER_CORE_POLICY_HAND.
     */
    @SerializedName("play_policy")
    private int playPolicy = 1;
    @SerializedName("ijk_options")
    private List<PlayerOption> tronOptions;
    @SerializedName("tron_options")
    private List<PlayerOption> newTronOptions;
    @SerializedName("config_id")
    private int configID;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getSubBusinessId() {
        return subBusinessId;
    }

    public void setSubBusinessId(String subBusinessId) {
        this.subBusinessId = subBusinessId;
    }

    public int getPlayPolicy() {
        return playPolicy;
    }

    public void setPlayPolicy(int playPolicy) {
        this.playPolicy = playPolicy;
    }

    /**
     * When newTronOptions is non-null and f.a of it is positive, returns a new list with
     * tronOptions first and newTronOptions after; otherwise returns tronOptions itself, which may
     * be null. Entries are not deduplicated, so an option present in both lists appears twice.
     */
    public List<PlayerOption> getTronOptions() {
        if(newTronOptions!= null && f.a(newTronOptions)>0) {
            List<PlayerOption> playerOptionList = new ArrayList<>();
            if (tronOptions != null) {
                playerOptionList.addAll(tronOptions);
            }
            playerOptionList.addAll(newTronOptions);
            return playerOptionList;
        }
        return tronOptions;
    }

    /**
     * Skips the merge and gives tronOptions alone.
     */
    public List<PlayerOption> getOriginalTronOptions() {
        return tronOptions;
    }

    public void setTronOptions(List<PlayerOption> tronOptions) {
        this.tronOptions = tronOptions;
    }

    public void setConfigID(int configID) {
        this.configID = configID;
    }

    public int getConfigID() {
        return configID;
    }
    /**
     * Null input is ignored, and when tronOptions is null the given list itself is adopted.
     * Otherwise each option replaces an equal entry in place or is appended, so tronOptions must
     * allow set and add. Example: [("a",4,1L)] covered by [("a",4,0L), ("b",1,"x")] gives
     * [("a",4,0L), ("b",1,"x")].
     */
    public void coverOptions(List<PlayerOption> playerOptionList){
        if (playerOptionList == null){
            return;
        }
        if(tronOptions==null){
            setTronOptions(playerOptionList);
        }else{
            Iterator<PlayerOption> iterator=f.b(playerOptionList);
            while(iterator.hasNext()){
                PlayerOption playerOption = iterator.next();
                int index = tronOptions.indexOf(playerOption);
                if(index>= 0){
                    tronOptions.set(index,playerOption);
                }else{
                    tronOptions.add(playerOption);
                }
            }
        }
    }
}

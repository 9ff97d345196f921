/*
 * Gson-mapped settings for image host downgrading: host mappings, default addresses, error codes
 * that trigger a downgrade, a timeout flag, and downgrade and upgrade thresholds. It also has
 * quality getters that only delegate to GlideOptimizeParams. One shared instance is held in the
 * Singleton enum. getInstance returns it, and init swaps in another object, such as one parsed
 * from JSON. Getters substitute defaults for unset values: a fixed code list, and thresholds of 2
 * and 5.
 */
package com.valdanor.pinduoduo.glide.image;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.downgrading.HostMapModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 辅助类，用于在降级的时候获取内置的ip信息。
 */
public class ImageConfig {

    @SerializedName("host_map_list")
    private List<HostMapModel> hostMapModelList;
    @SerializedName("default_address")
    private List<DowngradingHostModel> defaultAddress;
    @SerializedName("downgrading_code")
    private List<Integer> downgradingCode;
    @SerializedName("downgrading_on_timeout")
    private boolean downgradingOnTimeout;
    @SerializedName("downgrading_threshold")
    private int downgradingThreshold;
    @SerializedName("upgrading_threshold")
    private int upgradingThreshold;

    /**
     * The enum constructor already creates an instance, so a fresh one is built here only after
     * init stored null. The check and assignment are not synchronized.
     */
    public static ImageConfig getInstance() {
        if (null == Singleton.INSTANCE.config) {
            Singleton.INSTANCE.config = new ImageConfig();
        }
        return Singleton.INSTANCE.config;
    }

    /**
     * Although an instance method, it replaces the shared instance that getInstance returns.
     */
    public void init(ImageConfig imageConfig) {
        Singleton.INSTANCE.config = imageConfig;
    }

    private ImageConfig(){};

    public List<HostMapModel> getHostMapModelList() {
        return hostMapModelList;
    }

    public void setHostMapModelList(List<HostMapModel> hostMapModelList) {
        this.hostMapModelList = hostMapModelList;
    }

    public List<DowngradingHostModel> getDefaultAddress() {
        return defaultAddress;
    }

    public void setDefaultAddress(List<DowngradingHostModel> defaultAddress) {
        this.defaultAddress = defaultAddress;
    }

    /**
     * Without a configured list, a new default list is built on every call and not stored, so
     * editing it changes nothing later. A configured empty list is returned as is.
     */
    public List<Integer> getDowngradingCode() {
        if (downgradingCode != null)
            return downgradingCode;
        List<Integer> downgradingCode = new ArrayList<>();
        downgradingCode.add(-1001);       /** Exp 走了: */
//        这两个应该不会出现失败了
        downgradingCode.add(-100101);     /** host error */
        downgradingCode.add(-100102);     /** ip error: */
// *主要降级原因*
        downgradingCode.add(-1003);       /** 连接失败 */
        downgradingCode.add(-1006);       /** dns解析错误*/
        downgradingCode.add(-1008);       /** 这个code被okhttp使用掉了*/

        downgradingCode.add(500);         /** internal server error */
        downgradingCode.add(502);         /** Bad Gateway */
        downgradingCode.add(503);         /** Service Unavailable */
        downgradingCode.add(504);         /** Gateway Timeout */
        return downgradingCode;
    }

    public void setDowngradingCode(List<Integer> downgradingCode) {
        this.downgradingCode = downgradingCode;
    }

    public boolean isDowngradingOnTimeout() {
        return downgradingOnTimeout;
    }

    public void setDowngradingOnTimeout(boolean downgradingOnTimeout) {
        this.downgradingOnTimeout = downgradingOnTimeout;
    }

    /**
     * Zero or negative counts as unset: a missing JSON field gives 0, which returns 2, while 3
     * returns 3.
     */
    public int getDowngradingThreshold() {
        if (downgradingThreshold > 0)
            return downgradingThreshold;
        return 2;
    }

    public void setDowngradingThreshold(int downgradingThreshold) {
        this.downgradingThreshold = downgradingThreshold;
    }

    /**
     * Same rule as the downgrade threshold, with 5 as the fallback.
     */
    public int getUpgradingThreshold() {
        if (upgradingThreshold > 0)
            return upgradingThreshold;
        return 5;
    }

    public void setUpgradingThreshold(int upgradingThreshold) {
        this.upgradingThreshold = upgradingThreshold;
    }

    /**
     * 默认的图片质量
     * @return
     */
    public int getDefaultImageQuality() {
        // No quality value is stored in this class; each quality getter reads the current
        // GlideOptimizeParams instance.
        return GlideOptimizeParams.getInstance().getDefaultImageQuality();
    }

    /**
     * 半屏多图的质量配置
     * @return
     */
    public int getDefaultHalfImageQuality() {
        return GlideOptimizeParams.getInstance().getDefaultHalfImageQuality();
    }

    /**
     * 商品列表,首页，搜索，店铺使用快速加载模式的质量配置
     * @return
     */
    public int getFastImageQuality() {
        return GlideOptimizeParams.getInstance().getFastImageQuality();
    }

    public int getGoodsDetailImageQuality() { return GlideOptimizeParams.getInstance().getGoodsDetailImageQuality(); }

    /**
     * Prints the raw fields, so unset codes show null and thresholds 0 instead of their defaults;
     * hostMapModelList is left out.
     */
    @Override
    public String toString() {
        return "ImageConfig{" +
                "defaultAddress=" + defaultAddress +
                ", downgradingCode=" + downgradingCode +
                ", downgradingOnTimeout=" + downgradingOnTimeout +
                ", downgradingThreshold=" + downgradingThreshold +
                ", upgradingThreshold=" + upgradingThreshold +
                '}';
    }

    /**
     * inner class for single instance
     * */
    enum Singleton {
        //实例
        INSTANCE;
        //枚举元素为单例
        private ImageConfig config;

        /**
         * Runs once when the enum is initialized, so INSTANCE.config starts non-null.
         */
        Singleton(){
            config = new ImageConfig();
        }
    }
}

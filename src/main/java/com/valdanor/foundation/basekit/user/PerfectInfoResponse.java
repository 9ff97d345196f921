/*
 * Gson-mapped body for home-page data, grouped under data: a float-frame display flag, order
 * counts and default printer info. Only the order block is given a default when it is missing,
 * through its getter. The other blocks are read as parsed and may be null.
 */
package com.valdanor.foundation.basekit.user;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.io.Serializable;

public class PerfectInfoResponse extends BaseHttpEntity {

    /**
     * Null when the response carried no data object, so it must be checked before calling either
     * getter.
     */
    public PerfectInfoData data;

    public class PerfectInfoData implements Serializable {

        public PostFloatFrame getPostFloatFrame() {
            // Returns null when post_float_frame was absent from the JSON; unlike getOrderInfo, it
            // supplies no default.
            return postFloatFrame;
        }

        @SerializedName("post_float_frame")
        private PostFloatFrame postFloatFrame;

        @SerializedName("order_info")
        private HomeOrderInfo orderInfo;//首页显示订单信息

        /**
         * 打印机信息
         */
        @SerializedName("printer_info")
        private DefaultPrinterInfo printerInfo;

        public HomeOrderInfo getOrderInfo() {
            // On the first call after order_info was missing, this builds an empty HomeOrderInfo
            // and stores it, so callers never get null and later calls return that same object.
            // Its counts then read 0 and take_timely_rto reads null.
            return orderInfo == null ? (orderInfo = new HomeOrderInfo()) : orderInfo;
        }
    }

    public class PostFloatFrame implements Serializable {
        public boolean show_flag;// 是否显示浮层广告， true：显示， false：不显示
    }

    /**
     * 订单info
     */
    public class HomeOrderInfo implements Serializable {
        /**
         * 待接单数量
         */
        public int accept_count;
        /**
         * 待取件取件数量
         */
        public int wait_take_count;
        /**
         * 取件超时率
         */
        public String take_timely_rto;
        /**
         * 已揽收数量
         */
        public int take_finish_count;
    }

    public static class DefaultPrinterInfo implements Serializable {

        /**
         * 默认打印机的name
         */
        public String default_printer_name;
    }
}

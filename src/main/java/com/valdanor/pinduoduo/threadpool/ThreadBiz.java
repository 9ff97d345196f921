/*
 * Top-level business tags for threads, each with a short name, that can cross process boundaries
 * as Parcelables. Writing stores only the ordinal, and reading uses it to index values(), so both
 * sides must compile the same constant order. SubThreadBiz refers to these constants as its
 * parents.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Appending constants at the end keeps existing ordinals. Inserting or removing one shifts every
 * later ordinal; Network, for example, is written as 8 today.
 */
public enum ThreadBiz implements Parcelable {
    //Enum 中的顺序不能变！！writeToParcel 依赖 ordinal

    AVSDK("AV"),
    Live("Live"),
    /**
     * moore
     */
    Moore("Moore"),
    /**
     * sagera
     */
    Sagera("Sagera"),
    /**
     * pxq
     */
    PXQ("PXQ"),
    CS("CS"),

    //----------------------------------Chat----------------------------------
    Chat("Chat"),
    //----------------------------------Search----------------------------------
    Search("Search"),
    //----------------------------------Network----------------------------------
    Network("NW"),
    //----------------------------------Effect----------------------------------
    Effect("Effect"),
    //----------------------------------Goods----------------------------------
    Goods("Goods"),
    //----------------------------------PddUI----------------------------------
    PddUI("PddUI"),
    BS("BS"),
    /**
     * uno，含FLASH / jscore
     */
    Uno("Uno"),
    /**
     * lego
     */
    Lego("Lego"),
    /**
     * SECURE
     */
    SECURE("SECURE"),
    /**
     * Mall
     */
    Mall("Mall"),
    /**
     * wallet
     */
    Wallet("Wallet"),
    /**
     * home
     */
    Home("Home"),
    /**
     * 评论相关
     */
    Comment("Comment"),
    /**
     * 结算
     */
    Checkout("Checkout"),

    //----------------------------------Login----------------------------------
    Login("Login"),
    //----------------------------------HX----------------------------------
    HX("HX"),
    /**
     * Brige线程池
     */
    BC("BC"),


    //----------------------------------Almighty----------------------------------
    /**
     * almight 的线程管理器
     */
    Almighty("Almighty"),

    //----------------------------------Activety----------------------------------
    ACT("ACT"),


    Popup("Popup"),
    Startup("Startup"),

    /**
     * subjects活动的线程统一分配线程池
     */
    Subjects("Subjects"),

    /**
     * 所有图片相关异步操作
     */
    Image("Image"),
    /**
     * DNS相关
     */
    DNS("DNS"),
    /**
     * 个人中心
     */
    Personal("Personal"),
    //----------------------------------Upgrade----------------------------------

    Upgrade("Upgrade"),
    //----------------------------------PAPM----------------------------------
    Papm("Papm"),
    Album("Album"),
    Tool("Tool"),
    Order("Order"),
    Map("Map"),
    Elfin("Elfin"),
    Router("Router"),
    STG("STG"),
    Kenit("Kenit"),

    FAS("FAS"),
    /**
     * hotfix组件化分配的线程池
     */
    HTJ("HTJ"),

    /**
     * 预测成功率
     */
    PDC("PDC"),

    PA("PA"),
    Meco("Meco"),

    SA("SA"),

    Bridge("Bridge"),


    Test("Test"),
    IME("IME"),
    /**
     * 公共线程池（长期联合共同使用的线程池)
     */
    Reserved("RV");


    /**
     * Returned by getShortName and distinct from name(), for example "NW" for Network and "RV" for
     * Reserved.
     */
    private final String shortName;

    ThreadBiz(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public int describeContents() {
       // No file descriptors are written, so no special content flags apply.
       return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      // flags are ignored; this single int is the whole serialized form.
      out.writeInt(this.ordinal());
    }

    /**
     * Required by Parcelable; the framework finds it by this exact public static field name.
     */
    public static final Creator<ThreadBiz> CREATOR = new Creator<ThreadBiz>() {
      @Override
      public ThreadBiz createFromParcel(Parcel in) {
        // Reads exactly one int from the parcel, matching writeToParcel.
        return readBiz(in);
      }

      @Override
      public ThreadBiz[] newArray(int size) {
        // Used by the framework when unparcelling arrays; the elements start as null.
        return newBizArray(size);
      }

      private ThreadBiz readBiz(Parcel in) {
        // An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException, and
        // values() returns a fresh array on every call.
        return ThreadBiz.values()[in.readInt()];
      }

      private ThreadBiz[] newBizArray(int size) {
        return new ThreadBiz[size];
      }
    };
}

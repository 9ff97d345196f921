/*
 * Exposes a JS-callable share action that parses a JSON request from the web page and sends text,
 * an image or a web page link to WeChat through the WeChat open SDK. The two-argument entry point
 * takes the activity from the injected bridge context and delegates to the three-argument
 * overload, which validates the request and dispatches by type. Image and link shares first load a
 * bitmap through Glide on the UI thread via urlToBitmap, then build the message and reply from
 * that callback; text shares reply before returning. setContext must run before the two-argument
 * wxShare, which reads the stored context's activity.
 */
package com.valdanor.deliver.web.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.basekit.utils.WeChatConfig;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.target.ImageTarget;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeShareModule implements JsContextAware {
    /**
     * Passed to every PatchProxy check in this class; when a check reports handled, the method
     * returns without running its own body.
     */
    public static PatchInvoker efixTag;

    public static final String TAG = "Module_wxShare";

    /**
     * Byte cap for thumbnail JPEG data, 32 * 1024 = 32768 bytes, used by both image and link
     * shares.
     */
    private static final int SHARE_THUMB_SIZE_LIMIT = 32 * 1024;

    /**
     * Byte cap for the full JPEG image data in image shares, 400 * 1024 = 409600 bytes.
     */
    private static final int SHARE_IMG_SIZE_LIMIT = 400 * 1024;

    /**
     * Set by setContext and read only by the two-argument wxShare, which needs its activity.
     */
    private JsBridgeContext mJsApiContext;

    @Override
    public void setContext(JsBridgeContext jsContext) {
        this.mJsApiContext = jsContext;
    }

    @JsInterface
    public void wxShare(String data, JsApiResponseCallback callback) {
        if (PatchProxy.handleWithParam(new Object[]{data, callback}, this, efixTag, false, 2593).handled) {
            return;
        }
        PLog.i(TAG, data + "");
        // Relies on setContext having stored a context; with none, reading its activity fails
        // before any reply is sent.
        wxShare(data, callback, mJsApiContext.activity);
    }

    /**
     * Checks run in order: WeChat installed, a "params" object present, type is 1, 2 or 3, then
     * the type's required string field. Each failed check replies once with success false, code -1
     * and a short reason, then stops. A valid request looks like
     * {"params":{"type":3,"webPageUrl":"...","title":"...","image":"..."}}.
     */
    public void wxShare(String data, JsApiResponseCallback callback, Context context) {
        IWXAPI api;
        if (PatchProxy.handleWithParam(new Object[]{data, callback, context}, this, efixTag, false, 2595).handled) {
            return;
        }
        // With the flag on, which is also its default, the API is built on the application context
        // so it keeps no reference to the passed activity.
        if (AbTestManager.getBoolean("ab_deliver_leak_opt_13500", true)) {
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), WeChatConfig.getAppId(), true);
        } else {
            api = WXAPIFactory.createWXAPI(context, WeChatConfig.getAppId(), true);
        }
        api.registerApp(WeChatConfig.getAppId());

        if (!api.isWXAppInstalled()) {
            Logger2.w(TAG, "Wechat not installed");
            callback.onResponse(new JsApiReponse<>(false, -1, "wechat not installed", null));
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            JSONObject params = json.optJSONObject("params");
            if (params == null) {
                callback.onResponse(new JsApiReponse<>(false, -1, "params error", null));
                return;
            }
            // optInt returns 0 for a missing or non-numeric type, which then fails the type check.
            int type = params.optInt("type");
            if (type != 1 && type != 2 && type != 3) {
                callback.onResponse(new JsApiReponse<>(false, -1, "type error", null));
                return;
            }
            // Falls back to the chat-session scene when absent; any other integer is passed to
            // WeChat unchecked.
            int scene = params.optInt("scene", SendMessageToWX.Req.WXSceneSession);
            // Type 1 is text ("text"), type 2 an image ("image" URL), type 3 a web page link
            // ("webPageUrl").
            if (type == 1) {
                String text = params.optString("text");
                if (TextUtils.isEmpty(text)) {
                    callback.onResponse(new JsApiReponse<>(false, -1, "text error", null));
                    return;
                }
                shareTxtToWx(api, context, text, scene, callback);
            } else if (type == 2) {
                String img = params.optString("image");
                if (TextUtils.isEmpty(img)) {
                    callback.onResponse(new JsApiReponse<>(false, -1, "image error", null));
                    return;
                }
                shareImgToWx(api, context, img, scene, callback);
            } else {
                String url = params.optString("webPageUrl");
                if (TextUtils.isEmpty(url)) {
                    callback.onResponse(new JsApiReponse<>(false, -1, "url error", null));
                    return;
                }
                shareUrlToWx(api, context, url, scene, callback, params);
            }
        } catch (JSONException e) {
            // Only the top-level parse can throw here, since the opt getters return defaults
            // instead of throwing.
            Logger2.w(TAG, e);
            callback.onResponse(new JsApiReponse<>(false, -1, "json parse error", null));
        }
    }

    /**
     * The text is used as both the text object's body and the message description. Success is
     * reported right after sendReq, without checking what sendReq returns.
     */
    private void shareTxtToWx(IWXAPI api, Context context, String textBody, int scene, JsApiResponseCallback callback) {
        if (PatchProxy.handleWithParam(new Object[]{api, context, textBody, Integer.valueOf(scene), callback}, this, efixTag, false, 2598).handled) {
            return;
        }
        WXTextObject obj = new WXTextObject();
        obj.text = textBody;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = obj;
        msg.description = textBody;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with the current local timestamp as a string.
        req.transaction = String.valueOf(TimeStamp.getRealLocalTimeV2());
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        callback.onResponse(new JsApiReponse<>(true, 0, "", null));
    }

    /**
     * The reply comes from the bitmap callback, so it arrives after the image load rather than
     * when this method returns.
     */
    private void shareImgToWx(IWXAPI api, Context context, String imgUrl, int scene, JsApiResponseCallback callback) {
        if (PatchProxy.handleWithParam(new Object[]{api, context, imgUrl, Integer.valueOf(scene), callback}, this, efixTag, false, 2600).handled) {
            return;
        }

        this.urlToBitmap(imgUrl, context, new Consumer2<Bitmap>() {
            public PatchInvoker efixTag;

            @Override
            public void accept(Bitmap bitmap) {
                if (PatchProxy.handleWithParam(new Object[]{bitmap}, this, efixTag, false, 2589).handled) {
                    return;
                }
                // urlToBitmap passes null for any load failure, so every failed load ends here.
                if (bitmap == null || bitmap.isRecycled()) {
                    JsApiReponse reponse = new JsApiReponse<>(false, -1, "bitmap error", null);
                    callback.onResponse(reponse);
                    return;
                }

                WXImageObject obj = new WXImageObject(bitmap);
                // imageData is set to JPEG bytes capped at 400 KiB; recycleIfNeed is false so the
                // bitmap stays usable for the thumbnail encode that follows.
                obj.imageData = compressImageBySize(bitmap, SHARE_IMG_SIZE_LIMIT, false);

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = obj;
                // The same bitmap is re-encoded from quality 100 for the 32 KiB thumbnail.
                msg.thumbData = compressImageBySize(bitmap, SHARE_THUMB_SIZE_LIMIT, false);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(TimeStamp.getRealLocalTimeV2());
                req.message = msg;
                req.scene = scene;
                api.sendReq(req);

                JsApiReponse reponse = new JsApiReponse<>(true, 0, "", null);
                callback.onResponse(reponse);
            }
        });
    }

    /**
     * Returns null for a null or recycled bitmap. Otherwise quality starts at 100 and drops by 5
     * until the bytes fit or quality reaches 0, so there are at most 21 encodes, and the quality-0
     * bytes are returned even if still over the limit. For example, with a 32768 limit, if quality
     * 100 gives 90000 bytes and 60 first gives 30000, encodes run at 100, 95, …, 60 and the 60
     * bytes are returned. The bitmap is recycled only when recycleIfNeed is true.
     */
    private static byte[] compressImageBySize(Bitmap bitmap, long targetSizeLimit, boolean recycleIfNeed) {
        PatchResult patchResult = PatchProxy.handleWithParam(new Object[]{bitmap, Long.valueOf(targetSizeLimit), recycleIfNeed ? (byte) 1 : (byte) 0}, null, efixTag, true, 2605);
        if (patchResult.handled) {
            return (byte[]) patchResult.result;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            Logger2.e(TAG, "compressImageBySize, bitmap is already recycled!");
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        int quality = 100;
        // Lower the JPEG quality step by step until the data fits the limit.
        while (out.toByteArray().length > targetSizeLimit && quality > 0) {
            // Clearing first makes each pass hold only the newest encode instead of appending to
            // the previous one.
            out.reset();
            quality -= 5;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        if (recycleIfNeed && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Calls back with null at once, on the caller's thread, for an empty URL or null context.
     * Otherwise it schedules a Glide load on the UI thread and calls back from the target's loaded
     * or failed hook, or with null if starting the load throws.
     */
    private void urlToBitmap(String imgUrl, Context context, Consumer2<Bitmap> callback) {
        if (PatchProxy.handleWithParam(new Object[]{imgUrl, context, callback}, this, efixTag, false, 2615).handled) {
            return;
        }
        if (TextUtils.isEmpty(imgUrl) || context == null) {
            callback.accept(null);
            return;
        }

        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "JsBridgeShareModule#urlToBitmap", new Runnable() {
            public PatchInvoker efixTag;

            @Override
            public void run() {
                if (PatchProxy.handleWithoutParam(this, efixTag, false, 2587).handled) {
                    return;
                }
                try {
                    GlideUtils.with(context)
                            .load(imgUrl)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new ImageTarget<Bitmap>() {
                                public PatchInvoker efixTag;

                                @Override
                                public void onResourceLoaded(Bitmap resource) {
                                    if (PatchProxy.handleWithParam(new Object[]{resource}, this, efixTag, false, 2602).handled) {
                                        return;
                                    }

                                    // A recycled or null result is treated like a failed load, so
                                    // consumers only ever see a usable bitmap or null.
                                    if (resource != null && !resource.isRecycled()) {
                                        callback.accept(resource);
                                    } else {
                                        Logger2.e(TAG, "[getBigImage] resource isRecycled, url=" + imgUrl);
                                        callback.accept(null);
                                    }
                                }

                                @Override
                                public void onPlaceholderFailed(Drawable errorDrawable) {
                                    if (PatchProxy.handleWithParam(new Object[]{errorDrawable}, this, efixTag, false, 2599).handled) {
                                        return;
                                    }
                                    // Reports the failing URL before handing null to the consumer.
                                    PmmReportUtil.reportUpgradeEvent("JsBridgeShareModule#LoadFail",
                                            "url: " + imgUrl,
                                            new HashMap<>(),
                                            new HashMap<>(),null,null);
                                    callback.accept(null);
                                }
                            });
                } catch (Throwable e) {
                    Logger2.w(TAG, e);
                    // The report carries the URL and the exception text; the consumer still gets
                    // null so the share request gets a reply.
                    PmmReportUtil.reportUpgradeEvent("JsBridgeShareModule#LoadExc",
                            "url: " + imgUrl + ", e: " + e,
                            new HashMap<>(),
                            new HashMap<>(),null,null);
                    callback.accept(null);
                }
            }
        });
    }

    /**
     * Image, title and description are optional and default to empty strings. An empty image makes
     * urlToBitmap call back with null at once, so the link is still sent, only without a
     * thumbnail.
     */
    private void shareUrlToWx(IWXAPI api, Context context, String url, int scene, JsApiResponseCallback callback, JSONObject params) {
        if (PatchProxy.handleWithParam(new Object[]{api, context, url, Integer.valueOf(scene), callback, params}, this, efixTag, false, 2622).handled) {
            return;
        }
        String imgUrl = params.optString("image", "");
        String title = params.optString("title", "");
        String desc = params.optString("description", "");
        this.urlToBitmap(imgUrl, context, new Consumer2<Bitmap>() {
            public PatchInvoker efixTag;

            @Override
            public void accept(Bitmap bitmap) {
                if (PatchProxy.handleWithParam(new Object[]{bitmap}, this, efixTag, false, 2586).handled) {
                    return;
                }

                WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webPage);

                msg.title = title;
                msg.description = desc;

                // Unlike an image share, a missing bitmap here only drops the thumbnail and does
                // not fail the request.
                if (bitmap != null && !bitmap.isRecycled()) {
                    msg.thumbData = compressImageBySize(bitmap, SHARE_THUMB_SIZE_LIMIT, false);
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(TimeStamp.getRealLocalTimeV2());
                req.message = msg;
                req.scene = scene;
                api.sendReq(req);

                JsApiReponse reponse = new JsApiReponse<>(true, 0, "", null);
                callback.onResponse(reponse);
            }
        });
    }
}

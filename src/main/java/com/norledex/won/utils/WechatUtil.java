/*
 * Wraps the WeChat open SDK to share text, images and web pages to a chat, the timeline or
 * favorites. The constructor creates the API handle and registers the app id. It also registers a
 * broadcast receiver that re-registers the id whenever WeChat sends its refresh action, and
 * unRegisterReceiver must later remove it using the same Context. Each share builds a
 * WXMediaMessage, uses the current millisecond time as the transaction id, maps type to a scene
 * through getScene and returns sendReq's result.
 */
package com.norledex.won.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatUtil {

  /**
   * Each instance owns its own api and its own receiver, which unRegisterReceiver removes.
   */
  private   IWXAPI api;
    private static String APP_ID = "YOUR_WECHAT_APP_ID";
    private BroadcastReceiver wxreceiver = null;
    static   Context ctx;

    /**
     * Registration runs here, so a new instance can share at once; the Context passed in keeps the
     * receiver registered until unRegisterReceiver.
     */
    public WechatUtil(Context ctx){
        regToWx(ctx);
    }



    private  void regToWx(Context ctx) {
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(ctx, APP_ID, true);
        api.registerApp(APP_ID); //向微信注册
        wxreceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Registering again keeps the app id known to WeChat after it refreshes.
                api.registerApp(APP_ID);
            }
        };
        ctx.registerReceiver(wxreceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    // 删除微信广播
    public void unRegisterReceiver(Context ctx) {
        try {
            ctx.unregisterReceiver(wxreceiver);
        } catch (Exception e) {
        }
    }
    // type 1 好友 2朋友圈 3收藏
    //分享文本消息
    public boolean shareText(String text, int type) {
        WXTextObject wxTextObject = new WXTextObject();
        wxTextObject.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wxTextObject;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // With millisecond time as the id, two shares in the same millisecond carry the same
        // transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = getScene(type);
        return api.sendReq(req);
    }

    //分享图片消息
    public boolean shareImage(String title,String summary,byte[] imgDatas, int type) {
        if(imgDatas==null)return false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(imgDatas, 0, imgDatas.length);
        WXImageObject imageObject = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        msg.title = title;
        msg.description = summary;
        if (bitmap != null) {
            int THUMB_SIZE = 64;
            Bitmap sBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE,
                    (int)Math.round(bitmap.getHeight()*((double)THUMB_SIZE/(double)bitmap.getWidth())), true);
            msg.thumbData = Utils.bitmap2Bytes(sBitmap);
            bitmap.recycle();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = getScene(type);
        return api.sendReq(req);
    }

    /**
     * The thumbnail is 96 pixels wide with its height scaled to match, so 960x540 gives 96x54;
     * image data that fails to decode also leaves the thumbnail out.
     */
    public boolean sharePage(String link,String title,String summary,byte[] imgDatas, int type) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = link;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = summary;
        // the page is sent without a thumbnail when there is no image data
        Bitmap bmp = imgDatas == null ? null : BitmapFactory.decodeByteArray(imgDatas, 0, imgDatas.length);
        if (bmp != null) {
            double THUMB_SIZE = 96;
            Bitmap sBitmap = Bitmap.createScaledBitmap(bmp, (int)THUMB_SIZE,
                    (int)Math.round(bmp.getHeight()*(THUMB_SIZE/bmp.getWidth())), true);
            msg.thumbData = Utils.bitmap2Bytes(sBitmap);
            bmp.recycle();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene =getScene(type);
        return api.sendReq(req);
    }
    /**
     * 1 sends to a chat session, 2 to the timeline, and any other value, including 3, to
     * favorites.
     */
    private int getScene(int type){
        switch (type) {
            case 1:
                return SendMessageToWX.Req.WXSceneSession;
            case 2:
                return SendMessageToWX.Req.WXSceneTimeline;
            default:
                return SendMessageToWX.Req.WXSceneFavorite;
        }
    }
}

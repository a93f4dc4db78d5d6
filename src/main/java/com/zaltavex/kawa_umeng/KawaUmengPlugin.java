/*
 * Bridges the "kawa_umeng" method channel to the UMConfigure and MobclickAgent analytics calls.
 * onAttachedToEngine registers this object as the handler. onAttachedToActivity stores the
 * Activity that init, oaid and the event calls pass as their context, so those calls expect an
 * activity to be attached first. Each branch reads its values from the argument map. Every branch
 * except oaid answers Dart at once with true.
 */
package com.zaltavex.kawa_umeng;

import android.app.Activity;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class KawaUmengPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Kept so onDetachedFromEngine can clear the handler it set.
     */
    private MethodChannel channel;
    /**
     * Set only in onAttachedToActivity; the config-change and detach callbacks below leave it
     * unchanged.
     */
    private Activity mActivity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "kawa_umeng");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Starting from an empty map means a call sent without arguments reads null from get
        // instead of failing on the cast.
        Map arguments = new HashMap();
        if (call.arguments != null) {
            arguments = (Map) call.arguments;
        }
        switch (call.method) {

            /**
             * 初始化
             */
            case "init":
                // Appkey and channel are read as strings; a missing key passes null through to
                // UMConfigure.
                UMConfigure.init(mActivity, (String) arguments.get("appkey"), (String) arguments.get("channel"), UMConfigure.DEVICE_TYPE_PHONE, null);
                result.success(true);
                break;

            /**
             * 打开debug模式
             */
            case "openDebug":
                // Logging turns on only when isDebug is exactly the string "1"; "0" or any other
                // string turns it off.
                UMConfigure.setLogEnabled(((String) arguments.get("isDebug")).equals("1"));
                result.success(true);
                break;

            /**
             * 获取oaid
             */
            case "oaid":
                // The OAID arrives later in the listener, so result is answered there and not
                // before the break.
                UMConfigure.getOaid(mActivity, new OnGetOaidListener() {
                    @Override
                    public void onGetOaid(String oaid) {
                        // The reply is posted to the activity's UI thread, where method channel
                        // results are meant to be sent.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                result.success(oaid);
                            }
                        });
                    }
                });
                break;

            /**
             * 埋点开始
             */
            case "pageStart":
                // The page string is the same one the matching pageEnd call should send.
                MobclickAgent.onPageStart((String) arguments.get("page"));
                result.success(true);
                break;

            /**
             * 埋点结束
             */
            case "pageEnd":
                MobclickAgent.onPageEnd((String) arguments.get("page"));
                result.success(true);
                break;

            /**
             * 事件埋点统计
             */
            case "event":
                MobclickAgent.onEvent(mActivity, (String) arguments.get("key"));
                result.success(true);
                break;

            /**
             * 事件次数等统计
             */
            case "eventCount":
                // The key entry names the event and the remaining entries become its attributes;
                // for example {key: "buy", count: "2"} logs event "buy" with {count: "2"}.
                String event = (String) arguments.get("key");
                // Removed so the event name is not also sent as an attribute.
                arguments.remove("key");
                // The event name is used as the log tag.
                Log.e(event,arguments.toString());
                MobclickAgent.onEvent(mActivity, event, arguments);
                result.success(true);
                break;
            default:
                // Unknown method names still answer true rather than notImplemented.
                result.success(true);
        }
    }


    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }
}

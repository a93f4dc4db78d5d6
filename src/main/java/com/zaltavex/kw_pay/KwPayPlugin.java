/*
 * Exposes the "kw_pay" method channel, whose "pay" call starts a payment through UPPayUtils and
 * later returns the payment status to Dart. The activity lifecycle callbacks keep the activity
 * held by UPPayUtils in step with the plugin's activity. The activity result listener passes every
 * returned Intent to UPPayUtils.handlerResult, which fires the callback that startUPPay saved. A
 * payment can therefore only start while an activity is attached.
 */
package com.zaltavex.kw_pay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class KwPayPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private MethodChannel channel;
    private Activity mActivity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "kw_pay");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The arguments are cast straight to a map, and handlerPay reads its values as strings.
        final Map  arguments = (Map) call.arguments;
        switch (call.method){
            case "pay":
                handlerPay(arguments,result);
                break;
            default:
                // Any method other than pay is reported as not implemented.
                result.notImplemented();
        }
    }

    private void handlerPay(Map<String,String> arguments, MethodChannel.Result result) {
        String payType=arguments.get("type");
        if(payType==null){
            result.error("-1","请提交支付类型",null);
            return;
        }
        String mode=arguments.get("mode");
        // "00" is kept only when mode is present and not "dev"; a null or "dev" mode selects "01".
        String upPayMode = "00";
        if(mode==null || mode.equals("dev") ){
            upPayMode="01";
        }
        switch (payType){
            case "upPay":
                // Registers the current activity before every payment so startUPPay has one to
                // launch from.
                UPPayUtils.registerActivity(mActivity);
                Log.e("pay",arguments.get("orderId"));
                Log.e("pay",upPayMode);
                // The reply is sent only later, when handlerResult receives the payment Intent, as
                // a one-entry map such as {"result": "success"}.
                UPPayUtils.startUPPay(arguments.get("orderId"),upPayMode, new UPPayUtils.Callback() {
                    @Override
                    public void onResult(String status,String data) {
                        Map resultData=new HashMap();
                        resultData.put("result",status);
                        result.success(resultData);
                    }
                });
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        mActivity=binding.getActivity();
        // Every activity result goes to handlerResult whatever its requestCode; intents without
        // pay_result are ignored there. Returning false leaves the result for other listeners too.
        binding.addActivityResultListener(new PluginRegistry.ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                UPPayUtils.handlerResult(data);
                return false;
            }
        });
    }

    /**
     * Clears both references so startUPPay returns early instead of launching from a detached
     * activity.
     */
    @Override
    public void onDetachedFromActivity() {
        mActivity=null;
        UPPayUtils.registerActivity(null);
    }

    /**
     * A configuration change goes through the same path as a full detach.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Reattaching repeats the full attach, re-registering the activity and adding a result
        // listener.
        onAttachedToActivity(binding);
    }
}

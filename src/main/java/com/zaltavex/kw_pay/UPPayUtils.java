/*
 * Keeps one shared instance that holds the activity used to launch UPPayAssistEx payments and the
 * callback pending for the current payment. registerActivity must run before startUPPay; otherwise
 * startUPPay returns without starting. startUPPay stores the callback after launching the payment.
 * handlerResult, fed from the activity result, calls that callback once with the pay_result and
 * result_data extras and then clears it.
 */
package com.zaltavex.kw_pay;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.unionpay.UPPayAssistEx;

import org.json.JSONException;
import org.json.JSONObject;

public class UPPayUtils {

    private static UPPayUtils singletonLazy;
    private Activity mActivity;

    private Callback callback;


    private UPPayUtils() {

    }

    /**
     * Synchronized so simultaneous first calls create only one instance; the fields themselves are
     * read and written without locking.
     */
    private static synchronized UPPayUtils getInstance() {
        try {
            if (singletonLazy == null) {
                singletonLazy = new UPPayUtils();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return singletonLazy;
    }

    /**
     * Passing null clears the activity, after which startUPPay returns early.
     */
    public static void registerActivity(Activity activity) {
        getInstance().mActivity=activity;
    }


    public static void handlerResult(Intent data){
        if (data == null) {
            return;
        }

        // Only an Intent carrying a pay_result extra is treated as a payment result; any other
        // Intent returns here.
        String payResult = data.getExtras().getString("pay_result");
        if (payResult == null) {
            return;
        }

        // Defaults to an empty string, so the callback receives "" rather than null when
        // result_data is absent.
        String result_data = "";
        if (data.hasExtra("result_data")) {
            result_data = data.getExtras().getString("result_data");
        }
        //SDK返回后回调
        if (getInstance().callback!=null){
            getInstance().callback.onResult(payResult,result_data);
            // Clearing the callback means a later result Intent cannot reach the same callback
            // again.
            getInstance().callback=null;
        }

        if (payResult.equalsIgnoreCase("success")) {
            // 解析结果数据中的签名和数据字段
            if (data.hasExtra("result_data")) {
                String json_result = data.getExtras().getString("result_data");
                try {
                    JSONObject resultJson = new JSONObject(json_result);
                    String sign = resultJson.getString("sign");
                    String dataOrg = resultJson.getString("data");
                } catch (JSONException e) {

                }
            }
            // 结果result_data为成功时，去商户后台查询一下再展示成功
        } else if (payResult.equalsIgnoreCase("fail")) {
            // 结果result_data为失败时，去商户后台查询一下再展示失败
        } else if (payResult.equalsIgnoreCase("cancel")) {
            // 用户操作中断了交易
        }
    }


    public static void startUPPay(String orderId, String mode, Callback callback){
        // Without a registered activity nothing is launched and no callback is stored.
        if(getInstance().mActivity==null){
            return;
        }
        // When the wallet app is missing, a short toast is shown and no callback is stored.
        if(!UPPayAssistEx.checkWalletInstalled(getInstance().mActivity)){
            Toast.makeText(getInstance().mActivity, "请先安装云闪付后", Toast.LENGTH_SHORT).show();
            return;
        }
        UPPayAssistEx.startPay(getInstance().mActivity, null, null, orderId, mode);
        // Stored after startPay returns and replaces any callback still pending from an earlier
        // payment.
        getInstance().callback=callback;
    }

    public interface Callback{
        void onResult(String status,String data);
    }
}

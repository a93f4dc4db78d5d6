/*
 * Runs a carrier-based phone-number login SDK as a process-wide singleton. It works out which of
 * three operators serves the SIM, pre-fetches a token through the matching helper, and hands login
 * tokens, mobile codes or failures to one TokenResultListener. The public calls (preLogin,
 * getLoginToken, getMobileCode, getAccurateId) share mutable state with local-broadcast handlers
 * and helper callbacks: operatorType, preFetchResult and several pending and awaiting flags.
 * Outgoing requests always take one route: enqueueRequest posts message 10001 to a worker looper
 * thread, which may wait for a mobile network and then runs the HTTP call synchronously; the
 * result goes as message 10002 to a main-looper handler, which passes 200 responses back to the
 * request. Many steps talk to each other through broadcasts on one action, handled by a receiver
 * that the constructor registers. getInstance(context, appKey) is the only path that creates the
 * instance.
 */
package cc.selvozo.linkaccount;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cc.selvozo.linkaccount.request.requestcore.ApiRequest;
import cc.selvozo.linkaccount.request.requestcore.RequestCache;
import cc.selvozo.linkaccount.request.RequestChecks;
import cc.selvozo.linkaccount.callback.AccurateResultListener;
import cc.selvozo.linkaccount.callback.TokenResult;
import cc.selvozo.linkaccount.callback.TokenResultListener;
import cc.selvozo.linkaccount.carrier.PreFetchResult;
import cc.selvozo.linkaccount.carrier.TelecomTokenHelper;
import cc.selvozo.linkaccount.carrier.MobileTokenHelper;
import cc.selvozo.linkaccount.carrier.ResultDispatcher;
import cc.selvozo.linkaccount.carrier.UnicomTokenHelper;
import cc.selvozo.linkaccount.config.OperatorResults;
import cc.selvozo.linkaccount.util.Keys;
import cc.selvozo.linkaccount.util.Logger;
import cc.selvozo.linkaccount.util.PayloadEncoder;
import cc.selvozo.linkaccount.util.DeviceInfo;
import cc.selvozo.linkaccount.util.NetworkCallback;
import cc.selvozo.linkaccount.util.NetworkCallbackManager;
import cc.selvozo.linkaccount.util.NetworkUtils;
import cc.selvozo.linkaccount.config.OperatorCodes;
import cc.selvozo.linkaccount.config.SharedPrefs;
import cc.selvozo.linkaccount.request.requestcore.RequestBuilder;
import cc.selvozo.linkaccount.request.requestcore.RequestFactory;
import cc.selvozo.linkaccount.request.requestcore.ResponseData;
import cc.selvozo.linkaccount.request.RequestResultHolder;
import cc.selvozo.linkaccount.request.AccurateIdRequest;
import cc.selvozo.linkaccount.lifecycle.ActivityLifecycleTracker;
import cc.selvozo.linkaccount.v4.aid.CommonIdHelper;
import cc.selvozo.linkaccount.v4.aid.CommonIdObtainListener;
import cc.selvozo.linkaccount.v4.content.LocalBroadcastManager;

import com.cmic.sso.sdk.auth.AuthnHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists per process, stored in instance; the private constructor runs once,
 * from getInstance(context, appKey) inside the class lock.
 */
public class LinkAccount {

    /**
     * getVersion returns this value, and the 40220 event log sends it as sdk_version.
     */
    public static final String SDK_VERSION = "1.0.32";

    /**
     * Volatile so that the double-checked locking in getInstance(context, appKey) publishes a
     * fully built instance to other threads.
     */
    private static volatile LinkAccount instance;
    /**
     * A static pool with one thread, shared by every call: the OAID lookup and every reportLog
     * body run on it, off both the main looper and the worker looper.
     */
    private static final ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
    public static final String TAG = LinkAccount.class.getName();

    /**
     * Each call to getInstance(context, appKey) replaces this with the caller's application
     * context, even when the instance already existed.
     */
    private Context context;

    /**
     * Starts at 5000 ms. preLogin, getLoginToken and getMobileCode overwrite it with clampTimeout,
     * and helper pre-fetch, login and mobile-code calls read it.
     */
    private int timeoutMillis = 5000;
    private UnicomTokenHelper unicomHelper;
    private TelecomTokenHelper telecomHelper;
    private CommonIdHelper oaidHelper;
    private Handler mainHandler, workerHandler;
    private RequestBuilder requestBuilder;
    private String appKey;
    /**
     * 0 means the operator is unknown. A probe success with code 6666 sets 3, 2 or 1 for the
     * Telecom, Unicom or Mobile helper. The 40201 broadcast can overwrite it from a prefetch
     * result, and reportBizLog sets it back to 0 when every probe fails during an awaited
     * pre-fetch.
     */
    private int operatorType = 0;
    private TokenResultListener tokenListener;
    private MobileTokenHelper mobileHelper;
    /**
     * Set just before startPreFetch and cleared only by the 40215 broadcast. While it is true,
     * getLoginToken and getMobileCode are parked in their pending flags.
     */
    private boolean preLoginRunning = false;
    /**
     * Only the 40201 broadcast sets this. While it is null, getLoginToken starts preLogin and
     * getMobileCode fails; the 40206 and 40214 handlers and invalidAuthActivity read its token,
     * mobile and operator.
     */
    private PreFetchResult preFetchResult;
    private AuthUIConfig uiConfig;
    private RequestCache requestCache;
    /**
     * A one-permit semaphore that guards polling of requestCache in drainCache.
     */
    private Semaphore cacheLock;
    private boolean lifecycleRegistered = false;
    /**
     * The initNetwork polling thread writes this and enqueueRequest's timer reads it. Shown code
     * only ever moves it from false to true.
     */
    private volatile boolean networkConnected = false;
    /**
     * Delay in milliseconds before a retry request re-probes all operators once a mobile network
     * appears. At 0 or below the re-probe runs at once.
     */
    private int simCardChangedExpire = 0;
    /**
     * When true, the 5-second fallback armed by delayPreFetch or startPreFetch skips its 10005
     * dispatch. reportBizLog sets it right after dispatching the all-failed error itself, so the
     * listener does not get a second 10005 from the timer.
     */
    private boolean clearTimeout = false;
    /**
     * True while a pre-fetch waits for the first operator probe to succeed. The first non-token
     * success that finds it true clears it, and that success is the only one passed to the
     * listener.
     */
    private boolean awaitingPreFetch = false;
    /**
     * Set when getLoginToken is deferred. The 40215 handler replays the call if the pre-login
     * succeeded, and resets the flag either way.
     */
    private boolean loginTokenPending = false;
    /**
     * Same role as loginTokenPending, for getMobileCode.
     */
    private boolean mobileCodePending = false;
    /**
     * Limits reportCellularLogin to one call per instance, however many 40212 broadcasts arrive.
     */
    private boolean reportedLogin;
    /**
     * Result or failure text for each operator. It is reset at each probe round and in the 40220
     * handler, and reportBizLog sends its contents.
     */
    private OperatorResults operatorResults;
    /**
     * Looper thread named SDK_THREAD that backs workerHandler, so handling of message 10001 runs
     * off the main thread.
     */
    private HandlerThread handlerThread;

    private LinkAccount(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;

        // Started first so that server polling can set networkConnected as early as possible;
        // enqueueRequest waits on that flag in one device case.
        initNetwork();
        requestCache = RequestCache.getInstance(this.context);
        cacheLock = new Semaphore(1);
        requestBuilder = new RequestBuilder(this.context);
        // The main handler must exist before scheduleDelayedInit posts to it and before any
        // message 10002 arrives.
        initMainHandler();
        // handlerThread is always null in a fresh instance, so this block runs once. The worker
        // handler must be ready before reportInitialize, because enqueueRequest does nothing while
        // workerHandler is null.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("SDK_THREAD");
            handlerThread.start();
            initWorkerHandler(handlerThread.getLooper());
        }
        // The receiver is registered before any request goes out, so broadcasts that the helpers
        // or this class send later are handled.
        registerBroadcastReceiver(this.context);
        reportInitialize();
        if (!lifecycleRegistered) {
            // The cast holds because createInstance always passes getApplicationContext(), which
            // gives the Application.
            registerLifecycleCallbacks((Application) this.context);
        }
        scheduleDelayedInit();

        // executor is a static final pool, so this branch always runs. The OAID task is queued
        // before reportLog(0), and its callback writes the id to SharedPrefs, where getAccurateId
        // reads it later.
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    oaidHelper = new CommonIdHelper(new CommonIdObtainListener() {
                        @Override
                        public void OnIdObtain(String oaid) {
                            Logger.info("oaid: " + oaid);
                            SharedPrefs.getInstance(LinkAccount.this.context).setOaid(oaid);
                        }
                    });
                    oaidHelper.getOAID(LinkAccount.this.context);
                }
            });
            reportLog(0);
        }

    }

    /**
     * Passes the application context rather than the caller's, so the singleton does not hold on
     * to a short-lived context, and the Application cast in the constructor holds.
     */
    private static LinkAccount createInstance(Context context, String appKey) {
        return new LinkAccount(context.getApplicationContext(), appKey);
    }

    /**
     * Builds and sends a log request on the executor thread. The channel maps operatorType 1, 2
     * and 3 to 0, 2 and 1, and anything else, including 0, to 100; with operatorType 3 the body
     * carries channel 1. operatorType is read when the task runs, not when reportLog is called.
     */
    private void reportLog(final int logType) {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject postProps = new JSONObject();
                    int channel = 100;
                    try {
                        switch (operatorType) {
                            case 1:
                                channel = 0;
                                break;
                            case 2:
                                channel = 2;
                                break;
                            case 3:
                                channel = 1;
                                break;
                            default:
                                break;
                        }
                        postProps.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
                        postProps.putOpt(Keys.ParamKey.LOG_TYPE.getKey(), logType);
                        postProps.putOpt("channel", channel);
                        ApiRequest request = RequestFactory.createLogRequest(context, postProps);
                        // The cancel and handleLocally gate used all over this class: a cancelled
                        // request is dropped, and one that handleLocally reports as handled is
                        // never queued.
                        if (!request.isCancelled()) {
                            if (!request.handleLocally(context)) {
                                enqueueRequest(request);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.info(e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Sends the per-operator results. With logType 1 it sends only once isAllFailed is true, so
     * earlier failures in a round return early. logType 2 always sends. Nothing happens while
     * operatorResults is null.
     */
    private void reportBizLog(int bizType, int logType) {
        try {
            if (operatorResults != null) {
                if (logType == 1) {
                    boolean allFailed = operatorResults.isAllFailed();
                    Logger.warn("allFailed:" + allFailed);
                    if (!allFailed) {
                        return;
                    }
                    // An all-failed round ends a pending pre-fetch wait. clearTimeout silences the
                    // armed 5-second fallback, operatorType returns to 0, and the listener gets
                    // 10005 with ability 0 right away.
                    if (awaitingPreFetch) {
                        clearTimeout = true;
                        awaitingPreFetch = false;
                        operatorType = 0;
                        ResultDispatcher.dispatch(10005, 0, tokenListener, "无法确定当前运营商，请延迟预取号");
                    }
                }

                JSONObject postProps = new JSONObject();
                postProps.put("app_key", getAppKey());
                postProps.put("biz_type", bizType);
                postProps.put("log_type", logType);
                // Only operators with a recorded value become keys. The 40220 path records one
                // operator, so its body carries a single key.
                if (operatorResults.getCm() != null) {
                    postProps.put("cm", operatorResults.getCm());
                }
                if (operatorResults.getCu() != null) {
                    postProps.put("cu", operatorResults.getCu());
                }
                if (operatorResults.getCt() != null) {
                    postProps.put("ct", operatorResults.getCt());
                }
                ApiRequest request =
                        RequestFactory.createBizLogRequest(context, postProps);
                if (!request.isCancelled()) {
                    if (!request.handleLocally(context)) {
                        enqueueRequest(request);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Catches only the two linkage errors, which leave lifecycleRegistered false when the
     * lifecycle API is missing; any other throwable goes up to the constructor.
     */
    private void registerLifecycleCallbacks(Application application) {
        try {
            ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
            application.unregisterActivityLifecycleCallbacks(tracker);
            application.registerActivityLifecycleCallbacks(tracker);
            lifecycleRegistered = true;
        } catch (NoSuchMethodError noSuchMethodError) {
            lifecycleRegistered = false;
        } catch (NoClassDefFoundError noClassDefFoundError) {
            lifecycleRegistered = false;
        }
    }

    /**
     * Listens on the shared main action and switches on the int extra code. An intent without it
     * yields -1 and falls to the default branch. The handlers read and write the same fields as
     * the public methods, including operatorType and preFetchResult.
     */
    private void registerBroadcastReceiver(Context appContext) {
        BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (intent != null) {
                    switch (intent.getIntExtra("code", -1)) {
                        case 40201: {
                            // 40201 stores the prefetch result. invalidAuthActivity reads
                            // preFetchResult, so the null check has to come first; the result's
                            // operator type is then adopted whenever it differs.
                            preFetchResult = intent.getParcelableExtra("broad_object");
                            if (preFetchResult != null) {
                                Logger.info("预取号结果数据：" + preFetchResult.toString());
                                invalidAuthActivity();
                                if (operatorType == 0 || operatorType != preFetchResult.getOperatorType()) {
                                    operatorType = preFetchResult.getOperatorType();
                                }
                            }
                            break;
                        }
                        case 40203: {
                            // 40203, 40204 and 40205 become failures 10010, 10011 and 10012 with
                            // ability 1 and an empty message.
                            ResultDispatcher.dispatch(10010, 1, tokenListener, "");
                            break;
                        }
                        case 40204: {
                            ResultDispatcher.dispatch(10011, 1, tokenListener, "");
                            break;
                        }
                        case 40205: {
                            ResultDispatcher.dispatch(10012, 1, tokenListener, "");
                            break;
                        }
                        case 40206: {
                            // 40206 sends the login to the helper that matches operatorType, and
                            // does nothing for any other value. getLoginToken sends this code once
                            // the operator is known and the SIM is ready and unchanged. Only the
                            // Unicom call passes the prefetch token, and only the Mobile call
                            // takes no timeout.
                            if (operatorType == 1) {
                                if (getMobileHelper() != null) {
                                    getMobileHelper().login(tokenListener);
                                }
                            } else if (operatorType == 2) {
                                if (getUnicomHelper() != null) {
                                    getUnicomHelper().login(preFetchResult.getToken(), tokenListener, timeoutMillis);
                                }
                            } else if (operatorType == 3) {
                                if (getTelecomHelper() != null) {
                                    getTelecomHelper().login(tokenListener, timeoutMillis);
                                }
                            }
                            break;
                        }
                        case 40207: {
                            // Missing extras default to code 10000 and ability 3.
                            int code = intent.getIntExtra("broad_arg1", 10000);
                            int ability = intent.getIntExtra("broad_arg2", 3);
                            // The message extra is passed on unchanged and is null when the intent
                            // has no such extra.
                            String msg = intent.getStringExtra("broad_object");
                            ResultDispatcher.dispatch(code, ability, tokenListener, msg);
                            break;
                        }
                        case 40210: {
                            // 40210 re-probes all operators without delivering tokens. sendRequest
                            // broadcasts it in place of sending a carrier-check request once
                            // credentials are stored.
                            fetchAllOperatorTokens(false);
                            break;
                        }
                        case 40211: {
                            try {
                                // 40211 sends three separate requests, one after another. A
                                // JSONException while building any body stops the ones after it
                                // and is reported as 10003 with ability 3.
                                JSONObject netInfoBody = new JSONObject();
                                netInfoBody.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
                                ApiRequest request = RequestFactory.createNetInfoRequest(netInfoBody, LinkAccount.this.context);
                                if (!request.isCancelled()) {
                                    if (!request.handleLocally(LinkAccount.this.context)) {
                                        enqueueRequest(request);
                                    }
                                }
                                JSONObject localBody = new JSONObject();
                                localBody.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
                                ApiRequest localRequest = RequestFactory.createLocalRequest(localBody, context);
                                if (!localRequest.isCancelled()) {
                                    if (!localRequest.handleLocally(context)) {
                                        enqueueRequest(localRequest);
                                    }
                                }
                                JSONObject personaBody = new JSONObject();
                                personaBody.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
                                ApiRequest personaRequest = RequestFactory.createPersonaRequest(context, personaBody);
                                if (!personaRequest.isCancelled()) {
                                    if (!personaRequest.handleLocally(context)) {
                                        enqueueRequest(personaRequest);
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.report(10003, 3, "", e);
                            }
                            break;
                        }
                        case 40212: {
                            // 40212 sends lifecycle log type 2. When prefs also report the mobile
                            // network ready and data available, it sends the type-0 cellular login
                            // log, once per instance.
                            JSONObject onResumeBody = new JSONObject();
                            try {
                                onResumeBody.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
                                onResumeBody.put(Keys.ParamKey.LOG_TYPE.getKey(), 2);
                                ApiRequest request = RequestFactory.createLifecycleRequest(context, onResumeBody);
                                if (!request.isCancelled()) {
                                    if (!request.handleLocally(context)) {
                                        enqueueRequest(request);
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.info(e.getMessage());
                            }
                            if (SharedPrefs.getInstance(context).isMobileNetworkReady()) {
                                if (SharedPrefs.getInstance(context).isDataAvailable()) {
                                    if (!reportedLogin) {
                                        reportCellularLogin();
                                        reportedLogin = true;
                                    }
                                }
                            }
                            break;
                        }
                        case 40213: {
                            // 40213 waits 5 s on the main looper, then sends lifecycle log type 1
                            // and refreshes cached network and device info; a JSON error skips
                            // both refreshes.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject appStartBody = new JSONObject();
                                    try {
                                        appStartBody.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
                                        appStartBody.put(Keys.ParamKey.LOG_TYPE.getKey(), 1);
                                        ApiRequest request = RequestFactory.createLifecycleRequest(context, appStartBody);
                                        if (!request.isCancelled()) {
                                            if (!request.handleLocally(context)) {
                                                enqueueRequest(request);
                                            }
                                        }

                                        DeviceInfo.getInstance(context).refreshNetworkInfo(context);
                                        DeviceInfo.getInstance(context).refreshDeviceInfo(context);
                                    } catch (JSONException e) {
                                        Logger.info(e.getMessage());
                                    }

                                }
                            }, 5000L);
                            break;
                        }
                        case 40214: {
                            // 40214 reports the access type and token from the extras, with the
                            // mobile number from preFetchResult, which the 40201 handler has to
                            // have set first.
                            JSONObject accessTokenBody = new JSONObject();
                            try {
                                accessTokenBody.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
                                String accessType = intent.getStringExtra("broad_arg1");
                                String sessionKey = intent.getStringExtra("broad_object");
                                accessTokenBody.put(Keys.ParamKey.ACCESS_TYPE.getKey(), accessType);
                                accessTokenBody.put(Keys.ParamKey.ACCESS_TOKEN.getKey(), sessionKey);
                                accessTokenBody.put(Keys.ParamKey.MOBILE.getKey(), preFetchResult.getMobile());
                                ApiRequest request = RequestFactory.createAccessTokenRequest(context, accessTokenBody);
                                if (!request.isCancelled()) {
                                    if (!request.handleLocally(context)) {
                                        enqueueRequest(request);
                                    }
                                }

                            } catch (JSONException e) {
                                Logger.info(e.getMessage());
                            }
                            break;
                        }
                        case 40215: {
                            // 40215 ends the running pre-login. Only a true success flag marks the
                            // mobile network ready and replays a parked getLoginToken or
                            // getMobileCode with the already clamped timeoutMillis. Both pending
                            // flags are reset after the replays, whatever the flag.
                            preLoginRunning = false;
                            if (intent.getBooleanExtra("broad_arg1", false)) {
                                SharedPrefs.getInstance(context).setMobileNetworkReady(true);
                                if (loginTokenPending) {
                                    getLoginToken(timeoutMillis);
                                }
                                if (mobileCodePending) {
                                    getMobileCode(timeoutMillis);
                                }
                            }

                            loginTokenPending = false;
                            mobileCodePending = false;
                            break;
                        }
                        case 40216: {
                            // 40216 and 40217 only report 10015 and 10016 with ability 3 through
                            // the logger.
                            Logger.report(10015, 3, "", null);
                            break;
                        }
                        case 40217: {
                            Logger.report(10016, 3, "", null);
                            break;
                        }
                        case 40220: {
                            try {
                                JSONObject postProps = new JSONObject();
                                // 40220 builds an event log from device details and the extras,
                                // then parses log_info as JSON, with abilityType defaulting to 3
                                // and listenerHash to 0. Any Throwable is swallowed, and because
                                // the request is built after the parse, a log_info that fails to
                                // parse means no event log is sent.
                                postProps.putOpt("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
                                postProps.putOpt("brand", DeviceInfo.getInstance(LinkAccount.getInstance().getApplicationContext()).getBrand());
                                postProps.putOpt("model", DeviceInfo.getInstance(LinkAccount.getInstance().getApplicationContext()).getModel());
                                postProps.putOpt("sdk_version", LinkAccount.getInstance().getVersion());
                                postProps.putOpt("app_name", NetworkUtils.getAppName());
                                postProps.putOpt("app_version", DeviceInfo.getInstance(LinkAccount.getInstance().getApplicationContext()).getAppVersion());
                                postProps.putOpt("log_type", "0");

                                postProps.putOpt("status", intent.getIntExtra("broad_arg1", -1));
                                String logInfo = intent.getStringExtra("broad_object");
                                postProps.putOpt("log_info", logInfo);
                                JSONObject json = new JSONObject(logInfo);
                                int type = json.optInt("abilityType", 3);
                                int eventListenerHash = json.optInt("listenerHash");
                                // Ability types 1 and 2 replace operatorResults with the one
                                // reported operator's result and send it as biz type 6 or 7 with
                                // log type 2, which skips the all-failed gate. For example,
                                // abilityType 2 with operatorType 3 sends only the ct key, with
                                // biz_type 7.
                                if (type == 1 || type == 2) {
                                    String result = json.optString("result", "");
                                    int operator = json.optInt("operatorType", 0);
                                    if (operatorResults == null) {
                                        operatorResults = new OperatorResults();
                                    } else {
                                        operatorResults.clear();
                                    }
                                    switch (operator) {
                                        case 1: {
                                            operatorResults.setCm(result);
                                            break;
                                        }
                                        case 2: {
                                            operatorResults.setCu(result);
                                            break;
                                        }
                                        case 3: {
                                            operatorResults.setCt(result);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    int bizType = type == 2 ? 7 : 6;
                                    reportBizLog(bizType, 2);
                                }
                                // reportLog fires only when the event's listenerHash equals the
                                // current listener's hashCode: type 0 logs type 3 and type 1 logs
                                // type 4. A null listener gives -1, which is excluded.
                                int listenerHash = tokenListener != null ? tokenListener.hashCode() : -1;
                                if (listenerHash != -1 && listenerHash == eventListenerHash && type == 0) {
                                    reportLog(3);
                                }
                                if (listenerHash != -1 && listenerHash == eventListenerHash && type == 1) {
                                    reportLog(4);
                                }
                                ApiRequest request =
                                        RequestFactory.createEventLogRequest(LinkAccount.getInstance().getApplicationContext(), postProps);
                                if (!request.isCancelled()) {
                                    if (!request.handleLocally(context)) {
                                        enqueueRequest(request);
                                    }
                                }
                            } catch (Throwable ignored) {

                            }
                            break;
                        }
                        case 40221: {
                            try {
                                // 40221 sends the same local request as the second step of 40211,
                                // with the same 10003 report when the body fails.
                                JSONObject bindBody = new JSONObject();
                                bindBody.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
                                ApiRequest request = RequestFactory.createLocalRequest(bindBody, context);
                                if (!request.isCancelled()) {
                                    if (!request.handleLocally(context)) {
                                        enqueueRequest(request);
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.report(10003, 3, "", e);
                            }
                            break;
                        }
                        default:
                    }
                }
            }
        };

        // Only the main action is registered. The LOGIN_ACTION broadcasts that this class sends
        // use another action and never reach this receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cc.linkedme.linkaccount.MAIN_ACTION");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, intentFilter);
    }

    /**
     * Runs the HTTP call synchronously on the calling thread and hands request and response to
     * mainHandler as message 10002. Mobile requests use the network they are given; other requests
     * use the network stored in the request.
     */
    private void sendRequest(Network network, ApiRequest request) {
        Message msg = null;
        if (request.isMobileRequest()) {
            if (RequestChecks.needsCarrierCheck(request)) {
                SharedPrefs prefs = SharedPrefs.getInstance(context);
                // After the first run, a carrier-check request is replaced by a 40210 re-probe,
                // and never sent, when all four stored credentials are non-empty and the stored
                // app key equals this instance's. On the first run the flag is cleared and the
                // request goes out normally.
                if (!prefs.isFirstRun()) {
                    String appKey = prefs.getAppKey();
                    String appSecret = prefs.getAppSecret();
                    String token = prefs.getToken();
                    String appSign = prefs.getAppSign();

                    if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(appSign) && this.appKey.equals(appKey)) {
                        Intent intent = new Intent();
                        intent.setAction("cc.linkedme.linkaccount.MAIN_ACTION");
                        intent.putExtra("code", 40210);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        return;
                    }
                } else {
                    prefs.setFirstRun(false);
                }
            }

            if (RequestChecks.isTelecomRequest(request) || RequestChecks.isUnicomRequest(request)) {
                try {
                    // Telecom and Unicom requests carry network_type 1 when no network object is
                    // given and 0 when one is. A failing put is ignored and the request still goes
                    // out.
                    request.getParams().put("network_type", network == null ? 1 : 0);
                } catch (Exception e) {
                }
            }

            RequestResultHolder holder = new RequestResultHolder();
            holder.setRequest(request);
            holder.setResponse(requestBuilder.buildRequest(network, request.getUrl(), request.getParams(), request.getUrl(), 10000));
            msg = mainHandler.obtainMessage(10002, holder);

        } else {
            //发送普通请求
            RequestResultHolder holder = new RequestResultHolder();
            holder.setRequest(request);
            holder.setResponse(requestBuilder.buildRequest(request.getNetwork(), request.getUrl(), request.getHost(), 10000, Logger.getRequestId()));
            msg = mainHandler.obtainMessage(10002, holder);
        }
        mainHandler.sendMessage(msg);
    }

    /**
     * Handles only message 10001, which enqueueRequest posts, on the SDK thread. Every exception
     * is swallowed, so a request that fails here produces no listener callback.
     */
    private void initWorkerHandler(Looper looper) {
        if (workerHandler == null) {
            workerHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 10001) {
                        try {
                            final ApiRequest request = (ApiRequest) msg.obj;
                            // Token requests only go out when enabled, with encoded params
                            if (RequestChecks.needsTokenCheck(request)) {
                                if (!SharedPrefs.getInstance(context).isAuthEnabled()) {
                                    return;
                                }
                                request.setParams(PayloadEncoder.encode(request.getRawParams()));
                            }

                            // A request that needs mobile data waits for a network callback when a
                            // SIM is present. Without a SIM, or when registration throws, it is
                            // sent at once with a null network.
                            if (request.needsMobileNetwork() && NetworkUtils.hasSimCard(context)) {
                                try {
                                    NetworkCallbackManager.getInstance(context).register(new NetworkCallback() {
                                        @Override
                                        public void onUnavailable() {
                                            sendRequest(null, request);
                                        }

                                        @Override
                                        public void onAvailable(Network network) {
                                            // Once a network appears, a retry request is never
                                            // sent itself. All operators are re-probed with token
                                            // delivery instead, after simCardChangedExpire ms when
                                            // that is positive.
                                            if (request.isRetry()) {
                                                if (simCardChangedExpire > 0) {
                                                    mainHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            fetchAllOperatorTokens(true);
                                                        }
                                                    }, simCardChangedExpire);
                                                } else {
                                                    fetchAllOperatorTokens(true);
                                                }
                                            } else {
                                                sendRequest(network, request);
                                            }
                                        }
                                    });
                                    // The callback now owns the request, so returning here stops
                                    // the immediate send below.
                                    return;
                                } catch (Exception e) {
                                }
                            }
                            sendRequest(null, request);
                        } catch (Exception e) {
                        }
                    }
                }
            };
        }
    }

    /**
     * Wraps the cancel, handleLocally and enqueue gate that the rest of this class writes out
     * inline.
     */
    private void dispatchRequest(final ApiRequest request) {
        if (!request.isCancelled()) {
            if (!request.handleLocally(context)) {
                enqueueRequest(request);
            }
        }
    }

    /**
     * Starts preFetch on all three helpers with a 5000 ms limit each, and records the operator of
     * any success that carries code 6666. With getToken true, every such success reaches the
     * listener. With false, only the first one while awaitingPreFetch is set does, and it clears
     * the flag. Without a stored app key it only logs a warning.
     */
    private void fetchAllOperatorTokens(final boolean getToken) {
        String key = SharedPrefs.getInstance(context).getAppKey();
        if (TextUtils.isEmpty(key)) {
            Logger.warn("应用配置信息未获取！");
            return;
        }
        // No new round starts while a pre-fetch is awaited and results already exist, or, when
        // getToken is false, while the operator is already known.
        if (!(awaitingPreFetch && operatorResults != null)) {
            if (getToken || operatorType == 0) {
                // Clearing old results keeps failures from an earlier round from counting toward
                // isAllFailed.
                if (operatorResults == null) {
                    operatorResults = new OperatorResults();
                } else {
                    operatorResults.clear();
                }

                telecomHelper = TelecomTokenHelper.getInstance(context);
                if (telecomHelper != null) {
                    telecomHelper.preFetch(new TokenResultListener() {
                        @Override
                        public void onSuccess(int ability, TokenResult result, String authLogId) {
                            // Only result code 6666 counts. Any other success code is ignored
                            // completely: it neither sets operatorType nor reaches the listener.
                            if (result.getResultCode() == 6666) {
                                operatorType = 3;
                                if (getToken) {
                                    // OperatorCodes.fromAbility gives the code to report if this
                                    // carrier is disabled. checkCarrierDisabled switches on the
                                    // operatorType set just above.
                                    if (checkCarrierDisabled(OperatorCodes.fromAbility(ability), ability)) {
                                        return;
                                    }
                                    if (tokenListener == null) {
                                        return;
                                    }
                                    tokenListener.onSuccess(ability, result, authLogId);
                                } else {
                                    // In non-token mode, a success that arrives after another
                                    // probe already cleared awaitingPreFetch still sets
                                    // operatorType but is not delivered.
                                    if (!awaitingPreFetch) {
                                        return;
                                    }
                                    awaitingPreFetch = false;

                                    if (checkCarrierDisabled(OperatorCodes.fromAbility(ability), ability)) {
                                        return;
                                    }
                                    if (tokenListener == null) {
                                        return;
                                    }
                                    tokenListener.onSuccess(ability, result, authLogId);
                                }
                            }
                        }

                        @Override
                        public void onFailed(int ability, String msg) {
                            // A failure records the originMsg field of its JSON message for this
                            // operator and asks reportBizLog to send once every operator has
                            // failed. An empty or non-JSON message records nothing.
                            try {
                                if (!TextUtils.isEmpty(msg)) {
                                    JSONObject origin = new JSONObject(msg);
                                    String originMsg = origin.optString("originMsg", "");
                                    operatorResults.setCt(originMsg);
                                    reportBizLog(6, 1);
                                }
                            } catch (JSONException exception) {
                            }
                        }
                    }, 5000);
                }

                unicomHelper = UnicomTokenHelper.getInstance(context);
                if (unicomHelper != null) {
                    unicomHelper.preFetch(new TokenResultListener() {
                        @Override
                        public void onSuccess(int ability, TokenResult result, String authLogId) {
                            if (result.getResultCode() == 6666) {
                                operatorType = 2;
                                if (getToken) {
                                    if (checkCarrierDisabled(OperatorCodes.fromAbility(ability), ability)) {
                                        return;
                                    }
                                    if (tokenListener == null) {
                                        return;
                                    }
                                    tokenListener.onSuccess(ability, result, authLogId);
                                } else {
                                    if (!awaitingPreFetch) {
                                        return;
                                    }
                                    awaitingPreFetch = false;
                                    if (checkCarrierDisabled(OperatorCodes.fromAbility(ability), ability)) {
                                        return;
                                    }
                                    if (tokenListener == null) {
                                        return;
                                    }
                                    tokenListener.onSuccess(ability, result, authLogId);
                                }
                            }
                        }

                        @Override
                        public void onFailed(int ability, String msg) {
                            try {
                                if (!TextUtils.isEmpty(msg)) {
                                    JSONObject origin = new JSONObject(msg);
                                    String originMsg = origin.optString("originMsg", "");
                                    operatorResults.setCu(originMsg);
                                    reportBizLog(6, 1);
                                }
                            } catch (JSONException exception) {
                            }
                        }
                    }, 5000);
                }

                mobileHelper = MobileTokenHelper.getInstance(context);
                if (mobileHelper != null) {
                    mobileHelper.preFetch(new TokenResultListener() {
                        @Override
                        public void onSuccess(int ability, TokenResult result, String authLogId) {
                            if (result.getResultCode() == 6666) {
                                operatorType = 1;
                                if (getToken) {
                                    if (!checkCarrierDisabled(OperatorCodes.fromAbility(ability), ability)) {
                                        if (tokenListener != null) {
                                            tokenListener.onSuccess(ability, result, authLogId);
                                        }
                                    }
                                } else {
                                    if (awaitingPreFetch) {
                                        awaitingPreFetch = false;
                                        if (!checkCarrierDisabled(OperatorCodes.fromAbility(ability), ability)) {
                                            if (tokenListener != null) {
                                                tokenListener.onSuccess(ability, result, authLogId);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailed(int ability, String msg) {
                            try {
                                if (!TextUtils.isEmpty(msg)) {
                                    JSONObject origin = new JSONObject(msg);
                                    String originMsg = origin.optString("originMsg", "");
                                    operatorResults.setCm(originMsg);
                                    reportBizLog(6, 1);
                                }
                            } catch (JSONException exception) {
                            }
                            // Apart from the JSON handling, a Mobile failure whose text contains
                            // either of two fixed substrings sets operatorType to 2 or 3.
                            if (msg.contains("联通")) {
                                operatorType = 2;
                            } else if (msg.contains("电信")) {
                                operatorType = 3;
                            }
                        }
                    }, 5000);
                }
            }
        }
    }

    /**
     * Posts message 10001 to the worker handler, and does nothing while workerHandler is null.
     */
    private void enqueueRequest(final ApiRequest request) {
        if (workerHandler != null) {
            // For the one manufacturer matched by name, when mobile data is off and the server
            // poll has not yet succeeded, the request waits. A 6 s timer checks networkConnected
            // every 2 s and posts once it is true. If it stays false for the whole 6 s, the
            // request is not sent.
            if (!DeviceInfo.getInstance(context).isMobileDataEnabled() && "oppo".equals(Build.MANUFACTURER.toLowerCase()) && !networkConnected) {
                CountDownTimer timer = new CountDownTimer(6000, 2000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (networkConnected) {
                            Message msg = workerHandler.obtainMessage(10001, request);
                            workerHandler.sendMessage(msg);
                            onFinish();
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                };
                timer.start();
            } else {
                Message msg = workerHandler.obtainMessage(10001, request);
                workerHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Checks network, then SIM, then mobile network, and reports the first that fails. With no
     * listener set, ability 0 gets a no-op listener so pre-login can still run. Any other
     * ability reports 10008 and refuses.
     */
    private boolean checkEnvironment(int ability) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.report(10015, ability, "", null);
            return false;
        }
        if (!NetworkUtils.hasSimCard(context)) {
            Logger.report(10019, ability, "", null);
            return false;
        }

        if (!NetworkUtils.isMobileNetworkEnabled(context)) {
            Logger.report(10018, ability, "", null);
            return false;
        }

        // The no-op listener stays installed after this call, so later login or mobile-code calls
        // pass this check and report to it without any effect.
        if (tokenListener == null) {
            if (ability != 0) {
                Logger.report(10008, "", null);
                return false;
            }
            tokenListener = new TokenResultListener() {
                @Override
                public void onSuccess(int ability, TokenResult result, String authLogId) {
                }

                @Override
                public void onFailed(int ability, String msg) {
                }
            };
        }
        return true;
    }

    /**
     * Returns true only after it has sent a "carrier disabled" failure to the listener, so every
     * caller stops on true and goes on on false. The switch reads the field operatorType, not
     * either argument: both are only handed to the dispatch.
     */
    private boolean checkCarrierDisabled(int code, int ability) {
        SharedPrefs prefs = SharedPrefs.getInstance(context);
        switch (operatorType) {
            case 1: {
                if (prefs.isMobileDisabled()) {
                    String message = "该应用移动运营商已被禁用，请联系商务同学～";
                    Logger.warn(message);
                    ResultDispatcher.dispatch(code, ability, tokenListener, message, operatorType);
                    return true;
                }
                return false;
            }
            case 2: {
                if (prefs.isUnicomDisabled()) {
                    String message = "该应用联通运营商已被禁用，请联系商务同学～";
                    Logger.warn(message);
                    ResultDispatcher.dispatch(code, ability, tokenListener, message, operatorType);
                    return true;
                }
                return false;
            }
            case 3: {
                if (prefs.isTelecomDisabled()) {
                    String message = "该应用电信运营商已被禁用，请联系商务同学～";
                    Logger.warn(message);
                    ResultDispatcher.dispatch(code, ability, tokenListener, message, operatorType);
                    return true;
                }
            }
            // A Telecom case with the flag off falls through into default and returns false, like
            // the other cases.
            default:
                return false;
        }
    }

    /**
     * Maps any request to one of three values: below 2000 gives 2000, 2000 to 8000 gives 5000, and
     * above 8000 gives 8000. For example, 1500 gives 2000, 3000 gives 5000 and 9000 gives 8000. A
     * value already clamped to 2000 becomes 5000 if clamped again, as happens in the 40215 replay.
     */
    private int clampTimeout(int requested) {
        int clamped = 8000;
        if (requested < 2000) {
            clamped = 2000;
        } else if (requested <= 8000) {
            clamped = 5000;
        }
        return clamped;
    }

    // Polls the server until it answers with 200
    private void initNetwork() {
        // Runs on its own thread with no limit on tries. Each try has a 500 ms connect timeout and
        // is followed by a 500 ms sleep, so an unreachable server is retried about once a second
        // or more slowly. An interrupt is logged and the loop carries on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!networkConnected) {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(RequestFactory.getBaseUrl());
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(500);
                        int code = conn.getResponseCode();
                        if (code == HttpURLConnection.HTTP_OK) {
                            networkConnected = true;
                        }
                    } catch (Throwable e) {
                        Logger.printThrowable(e);
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    Logger.info("networkConnected is " + networkConnected);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.printThrowable(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Five seconds after construction, on the main looper, loads device info and then sends the
     * device-info request with an empty body.
     */
    private void scheduleDelayedInit() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceInfo.getInstance(context).loadDeviceInfo();
                ApiRequest request = RequestFactory.createDeviceInfoRequest(new JSONObject(), LinkAccount.this.context);
                if (!request.isCancelled()) {
                    if (!request.handleLocally(context)) {
                        enqueueRequest(request);
                    }
                }
            }
        }, 5000L);
    }

    // On OPPO devices, drops Wi-Fi so requests go over mobile data, then reassociates
    private boolean ensureMobileNetwork() {
        try {
            if ("oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
                SharedPrefs prefs = SharedPrefs.getInstance(context);
                boolean mobileDataEnabled = DeviceInfo.getInstance(context).isMobileDataEnabled();
                if (mobileDataEnabled && NetworkUtils.isWifiConnected(context) && !prefs.isCellularForced()) {
                    // The Wi-Fi drop needs both a live Wi-Fi connection and the CHANGE_WIFI_STATE
                    // permission. Without either, nothing is disconnected, but the return value
                    // below is the same.
                    if (context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        wifiManager.disconnect();

                        // The probe runs on its own thread. Only a 200 marks the mobile network
                        // ready, posted to the main looper, and Wi-Fi is reassociated whatever the
                        // outcome.
                        new Thread(new Runnable() {
                            public void run() {
                                HttpURLConnection conn = null;
                                try {
                                    URL url = new URL(RequestFactory.getBaseUrl());
                                    conn = (HttpURLConnection) url.openConnection();
                                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPrefs.getInstance(context).setMobileNetworkReady(true);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    Logger.printThrowable(e);
                                } finally {
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                    wifiManager.reassociate();
                                }
                            }
                        }).start();
                    }

                }
                // Returns false when mobile data is on and cellular use is not forced, and
                // preLogin then waits 5 s before pre-fetching. Mobile data off, cellular forced,
                // any other manufacturer or any exception returns true.
                return !(mobileDataEnabled && !prefs.isCellularForced());
            }
        } catch (Exception e) {
            Logger.printThrowable(e);
        }
        return true;
    }

    /**
     * Sends lifecycle log type 0. In this class only the 40212 handler calls it, guarded by
     * reportedLogin.
     */
    private void reportCellularLogin() {
        JSONObject postProps = new JSONObject();
        try {
            postProps.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
            postProps.put(Keys.ParamKey.LOG_TYPE.getKey(), 0);
            ApiRequest request = RequestFactory.createLifecycleRequest(context, postProps);
            if (!request.isCancelled()) {
                if (!request.handleLocally(context)) {
                    enqueueRequest(request);
                }
            }
        } catch (JSONException e) {
            Logger.info(e.getMessage());
        }
    }

    /**
     * Returns null and reports 10001 until getInstance(context, appKey) has created the singleton.
     */
    public static LinkAccount getInstance() {
        if (instance == null) {
            Logger.report(10001, "", null);
        }
        return instance;
    }

    /**
     * An empty key reports 10003 and returns null without creating anything. After the first call
     * the key is fixed: later calls with another key get the same instance back and only replace
     * its context.
     */
    public static LinkAccount getInstance(Context context, String appKey) {
        if (TextUtils.isEmpty(appKey)) {
            Logger.report(10003, 3, "LinkAccount Key 不可为空", null);
            return null;
        }
        if (instance == null) {
            synchronized (LinkAccount.class) {
                if (instance == null) {
                    instance = createInstance(context, appKey);
                }
            }
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Sends the init request with the app key. The constructor calls it after the worker handler
     * exists, so it is queued rather than dropped.
     */
    private void reportInitialize() {
        JSONObject postProps = new JSONObject();
        try {
            postProps.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
            ApiRequest request = RequestFactory.createInitRequest(postProps, context);
            if (!request.isCancelled()) {
                if (!request.handleLocally(context)) {
                    enqueueRequest(request);
                }
            }
        } catch (JSONException e) {
            Logger.report(10003, 3, "", e);
        }
    }

    /**
     * Returns false, which lets preLogin go on, only when a stored app key exists and operatorType
     * is already known. Otherwise it starts a non-token probe round, marks the pre-fetch as
     * awaited and arms a 5 s fallback. A probe success then goes straight to the listener, so
     * preLogin returns without calling startPreFetch.
     */
    private boolean delayPreFetch() {
        String key = SharedPrefs.getInstance(context).getAppKey();
        if (!TextUtils.isEmpty(key)) {
            if (operatorType != 0) {
                awaitingPreFetch = false;
                return false;
            }
        }
        awaitingPreFetch = true;
        fetchAllOperatorTokens(false);
        Logger.warn("延迟预取号");
        clearTimeout = false;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.warn("延迟预取号超时结果：operatorType:" + operatorType + ",clearTimeout:" + clearTimeout);
                // The fallback sends 10005 only if no operator was found and reportBizLog has not
                // already reported the all-failed case.
                if (!clearTimeout) {
                    if (operatorType == 0) {
                        Logger.warn("无法确定当前运营商");
                        operatorType = 0;
                        ResultDispatcher.dispatch(10005, 0, tokenListener, "无法确定当前运营商，请延迟预取号");
                    }
                }
            }
        }, 5000);
        return true;
    }

    /**
     * Fails with 10005 and ability 0 when the current operator's carrier is disabled. Otherwise it
     * asks the matching helper to pre-fetch with the clamped timeout. With operatorType 0 it
     * instead waits for the probe round behind the same 5 s fallback as delayPreFetch. Values
     * outside 0 to 3 do nothing.
     */
    private void startPreFetch() {
        // getToken is false, so this probes only when operatorType is 0 and no awaited round
        // already has results.
        fetchAllOperatorTokens(false);
        if (!checkCarrierDisabled(10005, 0)) {
            Logger.warn("开始预取号流程，operatorType: " + operatorType);
            switch (operatorType) {
                case 0: {
                    awaitingPreFetch = true;
                    clearTimeout = false;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!clearTimeout) {
                                if (operatorType == 0) {
                                    Logger.warn("无法确定当前运营商");
                                    operatorType = 0;
                                    ResultDispatcher.dispatch(10005, 0, tokenListener, "无法确定当前运营商");
                                }
                            }
                        }
                    }, 5000);
                    break;
                }
                case 1: {
                    if (getMobileHelper() != null) {
                        getMobileHelper().preFetch(tokenListener, timeoutMillis);
                    }
                    break;
                }
                case 2: {
                    if (getUnicomHelper() != null) {
                        getUnicomHelper().preFetch(tokenListener, timeoutMillis);
                    }
                    break;
                }
                case 3: {
                    if (getTelecomHelper() != null) {
                        getTelecomHelper().preFetch(tokenListener, timeoutMillis);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Fetches the helper's instance on first use and keeps it. fetchAllOperatorTokens also assigns
     * this field directly, and callers check the result for null.
     */
    private UnicomTokenHelper getUnicomHelper() {
        if (unicomHelper == null) {
            unicomHelper = UnicomTokenHelper.getInstance(context);
        }
        return unicomHelper;
    }

    private TelecomTokenHelper getTelecomHelper() {
        if (telecomHelper == null) {
            telecomHelper = TelecomTokenHelper.getInstance(context);
        }
        return telecomHelper;
    }

    private MobileTokenHelper getMobileHelper() {
        if (mobileHelper == null) {
            mobileHelper = MobileTokenHelper.getInstance(context);
        }
        return mobileHelper;
    }

    /**
     * Takes one request from the shared cache under cacheLock and queues it. The lock is released
     * before enqueueRequest, so queuing never happens while it is held.
     */
    private void drainCache() {
        try {
            cacheLock.acquire();
            if (requestCache.size() > 0) {
                ApiRequest request = requestCache.poll();
                cacheLock.release();
                if (request != null) {
                    enqueueRequest(request);
                } else {
                    requestCache.add(null);
                }
            } else {
                cacheLock.release();
            }
        } catch (Exception e) {
            Logger.info(e.getMessage());
        }
    }

    private void enableCarrierFlag() {
        SharedPrefs.getInstance(context).setCarrierEnabled(true);
    }

    private void disableCarrierFlag() {
        SharedPrefs.getInstance(context).setCarrierEnabled(false);
    }

    private void resetCarrierFlags() {
        SharedPrefs.getInstance(context).clearCache();
    }

    /**
     * Handles message 10002 on the main looper. A null response is dropped. A non-200 response
     * reaches the listener, as 10000 with ability 3 and the code plus message, only for hosts that
     * contain either config key. A 200 is handed to the request together with the singleton.
     */
    void initMainHandler() {
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 10002) {
                    try {
                        RequestResultHolder holder = (RequestResultHolder) msg.obj;
                        ApiRequest request = holder.getRequest();
                        ResponseData response = holder.getResponse();
                        if (response != null) {
                            if (response.getCode() != HttpURLConnection.HTTP_OK) {
                                Logger.warn(response.getCode() + response.getMessage());
                                if (request.getHost().contains(Keys.ConfigKey.DOMAIN_IP.getKey()) || request.getHost().contains(Keys.ConfigKey.CONFIG_INFO.getKey())) {
                                    ResultDispatcher.dispatch(10000, 3, tokenListener, response.getCode() + response.getMessage());
                                }
                            } else {
                                request.handleResponse(response, instance);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Built lazily from Builder defaults unless setAuthUIConfig supplied a config. Passing null to
     * the setter makes the next call rebuild the defaults.
     */
    protected AuthUIConfig getUiConfig() {
        if (uiConfig == null) {
            uiConfig = new AuthUIConfig.Builder().create();
        }
        return uiConfig;
    }

    /**
     * Sends 40208 on LOGIN_ACTION, which this class's own receiver does not handle. It uses the
     * singleton's context, so the instance has to exist already.
     */
    public void closeLoadingView() {
        Intent intent = new Intent();
        intent.setAction("cc.linkedme.linkaccount.LOGIN_ACTION");
        intent.putExtra("code", 40208);
        LocalBroadcastManager.getInstance(getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Releases only the network callback manager. The receiver, the worker thread and the
     * singleton stay in place.
     */
    public void destroy() {
        NetworkCallbackManager.getInstance(getApplicationContext()).release();
    }

    /**
     * Replaces whatever listener setTokenResultListener installed. Only a success reported with
     * ability 0 sends the id request. preLogin(3000) is clamped to a 5000 ms timeout.
     */
    public void getAccurateId(final AccurateResultListener listener) {
        setTokenResultListener(new TokenResultListener() {
            @Override
            public void onSuccess(int ability, TokenResult result, String authLogId) {
                // Successes with any other ability do nothing, so the listener gets no answer for
                // them.
                if (ability == 0) {
                    try {
                        JSONObject tokenInfo = new JSONObject();
                        tokenInfo.putOpt(Keys.ParamKey.APP_KEY.getKey(), appKey);
                        tokenInfo.putOpt(Keys.ParamKey.INSENSITIVE_NUMBER.getKey(), result.getMobile());
                        SharedPrefs prefs = SharedPrefs.getInstance(context);
                        // The OAID comes from prefs, where the constructor's background lookup
                        // writes it. Until that lookup finishes, prefs send whatever they hold.
                        tokenInfo.putOpt(Keys.ParamKey.OAID.getKey(), prefs.getOaid());
                        AccurateIdRequest request = RequestFactory.createAccurateIdRequest(context, tokenInfo);
                        request.setListener(listener);
                        // A cancelled or locally handled request is reported to the listener as a
                        // network error with an empty id.
                        if (!request.isCancelled() && !request.handleLocally(context)) {
                            enqueueRequest(request);
                        } else {
                            if (listener != null) {
                                listener.accurateId("", "网络连接错误");
                            }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.accurateId("", "Json解析异常");
                        }
                    }
                }
            }

            @Override
            public void onFailed(int ability, String msg) {
                if (listener != null) {
                    listener.accurateId("", msg);
                }
            }
        });
        preLogin(3000);
    }

    public String getAppKey() {
        return appKey;
    }

    public Context getApplicationContext() {
        return context;
    }

    /**
     * Order matters here. The log is sent even when the environment check fails, the timeout is
     * clamped before any early return that defers the call, and the carrier-disabled check runs
     * only once a prefetch result exists.
     */
    public void getLoginToken(int timeout) {
        reportLog(2);
        if (!checkEnvironment(1)) {
            return;
        }
        timeoutMillis = clampTimeout(timeout);
        // While a pre-login runs or a probe is awaited, the call is parked, and the 40215 handler
        // may replay it.
        if (preLoginRunning || awaitingPreFetch) {
            loginTokenPending = true;
            return;
        }
        // With no prefetch result yet, the call is parked and preLogin starts with the raw
        // timeout, which preLogin clamps itself.
        if (preFetchResult == null) {
            loginTokenPending = true;
            preLogin(timeout);
            return;
        }
        if (checkCarrierDisabled(10006, 1)) {
            return;
        }
        if (operatorType != 0) {
            SharedPrefs prefs = SharedPrefs.getInstance(context);
            // A SIM that is not ready or has changed opens LoginAuthActivity in a new task with
            // the prefetched mobile and operator. Otherwise 40206 makes the receiver call the
            // matching helper's login.
            if (!prefs.isSimReady() || prefs.isSimChanged()) {
                Intent intent = new Intent(context, LoginAuthActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("mobile", preFetchResult.getMobile());
                intent.putExtra("operatorType", preFetchResult.getOperatorType());
                context.startActivity(intent);
                return;
            }
            Intent intent = new Intent();
            intent.setAction("cc.linkedme.linkaccount.MAIN_ACTION");
            intent.putExtra("code", 40206);
            LocalBroadcastManager.getInstance(getInstance().getApplicationContext()).sendBroadcast(intent);
            return;
        }
        // Reached when a prefetch result exists but operatorType is 0.
        Logger.warn("无法确定当前运营商");
        ResultDispatcher.dispatch(10006, 1, tokenListener, "无法确定当前运营商");
    }

    /**
     * Unlike getLoginToken, it sends no log, does not wait for an awaited probe and never starts
     * preLogin: with no prefetch result it fails at once with 10011 and ability 2.
     */
    public void getMobileCode(int timeout) {
        if (!checkEnvironment(2)) {
            return;
        }
        timeoutMillis = clampTimeout(timeout);
        if (preLoginRunning) {
            mobileCodePending = true;
            return;
        }
        if (preFetchResult == null) {
            ResultDispatcher.dispatch(10011, 2, tokenListener, "");
            return;
        }
        if (checkCarrierDisabled(10007, 2)) {
            return;
        }
        // Operator values outside 0 to 3 match no case, and nothing is dispatched.
        switch (operatorType) {
            case 0: {
                Logger.warn("无法确定当前运营商");
                ResultDispatcher.dispatch(10007, 2, tokenListener, "无法确定当前运营商");
                break;
            }
            case 1: {
                if (getMobileHelper() != null) {
                    getMobileHelper().mobileCode(tokenListener);
                }
                break;
            }
            case 2: {
                if (getUnicomHelper() != null) {
                    getUnicomHelper().mobileCode(tokenListener, timeoutMillis);
                }
                break;
            }
            case 3: {
                if (getTelecomHelper() != null) {
                    getTelecomHelper().mobileCode(tokenListener, timeoutMillis);
                }
                break;
            }
        }
    }

    public String getVersion() {
        return SDK_VERSION;
    }

    /**
     * Sends 40218 on LOGIN_ACTION with the prefetched mobile and operator. preFetchResult has to
     * be set, as it is when the 40201 handler calls this.
     */
    public void invalidAuthActivity() {
        Intent intent = new Intent();
        intent.setAction("cc.linkedme.linkaccount.LOGIN_ACTION");
        intent.putExtra("mobile", preFetchResult.getMobile());
        intent.putExtra("operatorType", preFetchResult.getOperatorType());
        intent.putExtra("code", 40218);
        LocalBroadcastManager.getInstance(getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Order: log type 1, then the environment check with ability 0, which installs a no-op
     * listener if none is set, then delayPreFetch may take over completely. Only when the operator
     * is already known does it clamp the timeout and start the pre-fetch, either at once or after
     * a 5 s countdown when ensureMobileNetwork returns false.
     */
    public void preLogin(int timeout) {
        reportLog(1);
        if (!checkEnvironment(0)) {
            return;
        }
        if (delayPreFetch()) {
            return;
        }

        timeoutMillis = clampTimeout(timeout);
        if (ensureMobileNetwork()) {
            Logger.warn("已连接移动网络，开始预取号");
            // preLoginRunning is set here and cleared by the 40215 broadcast, so getLoginToken and
            // getMobileCode calls made in between are parked.
            preLoginRunning = true;
            startPreFetch();
        } else {
            Logger.info("oppo 手机未连接移动网络，延迟预登录");
            new CountDownTimer(5000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    preLoginRunning = true;
                    startPreFetch();
                }
            }.start();
        }

    }

    /**
     * Sends 40202 on LOGIN_ACTION through the singleton's context.
     */
    public void quitAuthActivity() {
        Intent intent = new Intent();
        intent.setAction("cc.linkedme.linkaccount.LOGIN_ACTION");
        intent.putExtra("code", 40202);
        LocalBroadcastManager.getInstance(getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.uiConfig = config;
    }

    /**
     * Turns debug mode on or off for this SDK's logger and for AuthnHelper together.
     */
    public void setDebug(boolean enable) {
        Logger.setDebugEnabled(enable);
        AuthnHelper.setDebugMode(enable);
    }

    /**
     * In milliseconds. It is read when the network for a retry request becomes available.
     */
    public void setSimCardChangedExpire(int expire) {
        simCardChangedExpire = expire;
    }

    /**
     * Replaces the single listener that every dispatch in this class uses. getAccurateId also
     * overwrites it, and checkEnvironment installs a no-op one when it is null.
     */
    public void setTokenResultListener(TokenResultListener listener) {
        this.tokenListener = listener;
    }

    /**
     * Only stores the flag in prefs.
     */
    public void useDefaultAuthActivity(boolean value) {
        SharedPrefs prefs = SharedPrefs.getInstance(context);
        prefs.setUseDefaultAuthActivity(value);
    }

}

/*
 * Runs the startup consent flow. fetchCountry asks a server for the country. A response with "cn"
 * true, or any failure, leads to showPrivacyDialog, which requests the privacy policy keyed by the
 * plugin version. If a cached file already records agreement, or that request fails, the flow goes
 * straight to checkAuthentication. Otherwise the agreement dialog opens with the returned URL or a
 * default. checkAuthentication turns a stored timestamp into an age and shows the authentication
 * dialog unless the age is at least 18. Dialog work is moved to the UI thread with runOnUiThread.
 */
package com.mitanor.archiver.ui.activity;

import android.app.Activity;
import android.text.TextUtils;

import com.mitanor.archiver.ui.callback.RequestCallback;
import com.mitanor.archiver.ui.callback.RequestCallbackDefaults;
import com.mitanor.archiver.ui.net.ApiConfig;
import com.mitanor.archiver.ui.net.HttpRequest;
import com.mitanor.archiver.ui.util.AgeUtils;
import com.mitanor.archiver.ui.util.DialogHelper;
import com.mitanor.archiver.ui.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class PrivacyChecker {

    // 显示隐私弹窗
    public static void showPrivacyDialog(Activity activity) {
        // 请求隐私内容
        requestPrivacyPolicy(activity);
    }

    /**
     * A missing or unreadable file leaves the age at 0, so the authentication dialog is shown.
     */
    public static void checkAuthentication(Activity activity) {
        String authenticationTime = "";
        int age = 0;
        try {
            authenticationTime = FileUtils.readFile(activity, "/mitanor_authentication.t");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(authenticationTime)) {
            // The file holds seconds, converted here to milliseconds for AgeUtils; for example 5
            // becomes 5000. Text that is not a number makes parseLong throw NumberFormatException,
            // which is not caught in this method.
            long time = Long.parseLong(authenticationTime) * 1000;
            age = AgeUtils.getAge(time);
        }

        // The bound is inclusive: an age of exactly 18 skips the dialog.
        if (age >= 18) {
            // 年龄大于等于18岁，无需显示实名认证弹窗
            return;
        }

        // A null or finishing activity skips the dialog. The age still depends on the file read
        // above.
        if (activity != null && !activity.isFinishing()) {
            try {
                // 弹出实名认证弹窗
                DialogHelper.showAuthentication(activity, age);
            } catch (Exception e) {
                // 防止在Activity不可用时抛出异常
            }
        }
    }

    public static void fetchCountry() {
        HashMap<String, String> params = new HashMap<>();
        // Sends no query parameters. Both outcomes resolve the current top activity from
        // ActivityStackManager instead of receiving one.
        HttpRequest.get(params, "https://app2.appstore.example/get_country", new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponse(String data) {
                // The callbacks not handled here are passed on unchanged to
                // RequestCallbackDefaults together with this callback.
                RequestCallbackDefaults.onResponse(this, data);
            }

            @Override
            public void onFailure(int code, String message) {
                // When the request fails, the privacy flow runs anyway. It is skipped only when no
                // activity is being tracked.
                Activity activity = ActivityStackManager.getInstance().getTopActivity();
                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPrivacyDialog(activity);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                // optBoolean returns false when "cn" is missing or not a boolean, so only an
                // explicit true starts the privacy flow.
                boolean countryCN = response.optBoolean("cn");

                Activity activity = ActivityStackManager.getInstance().getTopActivity();
                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (countryCN) {
                            showPrivacyDialog(activity);
                        }
                    }
                });
            }

            @Override
            public void onUploadStart(String uploadFormat, int totalSize) {
                RequestCallbackDefaults.onUploadStart(this, uploadFormat, totalSize);
            }

            @Override
            public void onContentLength(long size) {
                RequestCallbackDefaults.onContentLength(this, size);
            }

            @Override
            public void onFinish() {
                RequestCallbackDefaults.onFinish(this);
            }

            @Override
            public void onCancel() {
                RequestCallbackDefaults.onCancel(this);
            }

            @Override
            public void onException(Exception e) {
                RequestCallbackDefaults.onException(this, e);
            }

            @Override
            public void onProgress(int progress) {
                RequestCallbackDefaults.onProgress(this, progress);
            }

            @Override
            public void onComplete() {
                RequestCallbackDefaults.onComplete(this);
            }


        });
    }

    // 请求隐私内容
    private static void requestPrivacyPolicy(Activity activity) {
        HashMap<String, String> params = new HashMap<>();
        // The plugin version from ActivityStackManager is sent as the "id" parameter.
        int version = ActivityStackManager.getInstance().getVersion();
        params.put("id", String.valueOf(version));

        HttpRequest.get(params, "https://cache-app2.appstore.example/app_privacy?", new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponse(String data) {
                RequestCallbackDefaults.onResponse(this, data);
            }

            @Override
            public void onFailure(int code, String message) {
                // The activity captured when the request started is used even if it has finished
                // since then. checkAuthentication then skips the dialog for a finishing activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //直接检查实名认证
                        checkAuthentication(activity);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //先检查缓存
                        String agreement = "";
                        boolean isPrivacyAgreement = false;
                        try {
                            // An agreement already recorded in this file skips the dialog on later
                            // runs.
                            agreement = FileUtils.readFile(activity, "/mitanor_privacy_agreement.t");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (!TextUtils.isEmpty(agreement)) {
                            // Boolean.parseBoolean is true only for "true", ignoring case. Any
                            // other content counts as not agreed and shows the dialog.
                            isPrivacyAgreement = Boolean.parseBoolean(agreement);
                        }

                        if (isPrivacyAgreement) {
                            //已经签署协议返回，直接检查实名认证
                            checkAuthentication(activity);
                        } else {
                            //请求返回，弹窗展示协议文件
                            String privacyUrl = response.optString("privacy_url");//隐私协议地址

                            // optString returns an empty string when the key is missing, so both a
                            // missing and an empty URL fall back to the default.
                            if (TextUtils.isEmpty(privacyUrl)) {
                                privacyUrl = ApiConfig.DEFAULT_PRIVACY_URL;
                            }
                            DialogHelper.showPrivacyAgreement(activity, privacyUrl, ApiConfig.DEFAULT_APP_NAME);
                        }
                    }
                });
            }

            @Override
            public void onUploadStart(String uploadFormat, int totalSize) {
                RequestCallbackDefaults.onUploadStart(this, uploadFormat, totalSize);
            }

            @Override
            public void onContentLength(long size) {
                RequestCallbackDefaults.onContentLength(this, size);
            }

            @Override
            public void onFinish() {
                RequestCallbackDefaults.onFinish(this);
            }

            @Override
            public void onCancel() {
                RequestCallbackDefaults.onCancel(this);
            }

            @Override
            public void onException(Exception e) {
                RequestCallbackDefaults.onException(this, e);
            }

            @Override
            public void onProgress(int progress) {
                RequestCallbackDefaults.onProgress(this, progress);
            }

            @Override
            public void onComplete() {
                RequestCallbackDefaults.onComplete(this);
            }

        });
    }
}

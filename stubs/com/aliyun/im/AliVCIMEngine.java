// Stand-in for the Aliyun IM SDK's engine (see README): an in-process IM client that talks to the
// agent stand-in in standin.AgentService. Callbacks are posted to the main looper in order, never
// run inside the caller's call.
package com.aliyun.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImAuth;
import com.aliyun.im.interaction.ImLoginReq;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkConfig;
import com.aliyun.im.interaction.ImSdkListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AliVCIMEngine {
    private static final AliVCIMEngine INSTANCE = new AliVCIMEngine();

    public final List<ImSdkListener> sdkListeners = new CopyOnWriteArrayList<>();
    private final ImMessageManager messageManager = new ImMessageManager();
    private final ImAttachmentManager attachmentManager = new ImAttachmentManager();
    private ImSdkConfig config;
    private String userId;
    private ImAuth auth;

    public static AliVCIMEngine instance() {
        return INSTANCE;
    }

    public static void post(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public void init(Context context, ImSdkConfig config) {
        this.config = config;
    }

    /** Resets the client side: login, listeners and config. */
    public void unInit() {
        config = null;
        userId = null;
        auth = null;
        sdkListeners.clear();
        messageManager.listeners.clear();
    }

    public void addSdkListener(ImSdkListener listener) {
        if (!sdkListeners.contains(listener)) {
            sdkListeners.add(listener);
        }
    }

    public void removeSdkListener(ImSdkListener listener) {
        sdkListeners.remove(listener);
    }

    public ImMessageManager getMessageManager() {
        return messageManager;
    }

    public ImAttachmentManager GetAttachmentManager() {
        return attachmentManager;
    }

    public ImSdkConfig getConfig() {
        return config;
    }

    /** The credentials the service holds for the user: those of the login or of a token refresh. */
    public ImAuth getAuth() {
        return auth;
    }

    public void setAuth(ImAuth auth) {
        this.auth = auth;
    }

    public void login(ImLoginReq req, ImSdkCallback callback) {
        post(() -> {
            if (config == null) {
                callback.a(new Error(1, "engine is not initialized"));
            } else if (isEmpty(req.user.userId) || req.userAuth == null || isEmpty(req.userAuth.token)) {
                callback.a(new Error(2, "invalid user or token"));
            } else {
                userId = req.user.userId;
                auth = req.userAuth;
                callback.b();
                for (ImSdkListener listener : sdkListeners) {
                    listener.f0();
                }
            }
        }, 0);
    }

    /** Clears the login at once; the callback, if any, hears of it later. */
    public void logout(ImSdkCallback callback) {
        userId = null;
        auth = null;
        if (callback != null) {
            post(callback::b, 0);
        }
    }

    public boolean isLogin() {
        return userId != null;
    }

    public String getCurrentUserId() {
        return userId;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

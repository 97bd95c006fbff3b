// Stand-in for the Aliyun IM SDK's attachment manager (see README): reads the file in steps on the
// main looper, reporting progress, and keeps what was uploaded.
package com.aliyun.im;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImAttachment;
import com.aliyun.im.interaction.ImAttachmentProgress;
import com.aliyun.im.interaction.ImAttachmentProgressCallback;
import com.aliyun.im.interaction.ImAttachmentReq;
import com.aliyun.im.interaction.ImRequestId;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkValueCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ImAttachmentManager {
    private static final int STEP_BYTES = 64 * 1024;

    /** What the service holds, by attachment id. */
    public final Map<String, ImAttachment> stored = new HashMap<>();
    private final Map<String, InputStream> uploading = new HashMap<>();

    public void uploadAttachment(ImRequestId requestId, ImAttachmentReq req,
                                 ImSdkValueCallback<ImAttachment> callback,
                                 ImAttachmentProgressCallback progressCallback) {
        File file = new File(req.path == null ? "" : req.path);
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            AliVCIMEngine.post(() -> callback.a(new Error(404, "cannot read " + req.path)), 0);
            return;
        }
        uploading.put(requestId.id, in);
        long size = file.length();
        long[] sent = {0};
        byte[] buffer = new byte[STEP_BYTES];
        Runnable step = new Runnable() {
            @Override
            public void run() {
                if (uploading.get(requestId.id) != in) {
                    return;
                }
                try {
                    int read = in.read(buffer);
                    if (read > 0) {
                        sent[0] += read;
                        progressCallback.a(new ImAttachmentProgress((int) (sent[0] * 100 / Math.max(size, 1))));
                        AliVCIMEngine.post(this, 0);
                        return;
                    }
                    in.close();
                    uploading.remove(requestId.id);
                    ImAttachment attachment = new ImAttachment(requestId.id, req.type, req.name, sent[0], req.extra);
                    stored.put(attachment.id, attachment);
                    callback.c(attachment);
                } catch (IOException e) {
                    uploading.remove(requestId.id);
                    callback.a(new Error(500, "read failed: " + e.getMessage()));
                }
            }
        };
        AliVCIMEngine.post(step, 0);
    }

    public void deleteAttachment(ImAttachment attachment, ImSdkCallback callback) {
        boolean held = stored.remove(attachment.id) != null;
        AliVCIMEngine.post(() -> {
            if (held) {
                callback.b();
            } else {
                callback.a(new Error(404, "no attachment " + attachment.id));
            }
        }, 0);
    }

    public void cancelAttachmentUpload(ImRequestId requestId, ImSdkCallback callback) {
        InputStream in = uploading.remove(requestId.id);
        AliVCIMEngine.post(() -> {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // the upload is dropped either way
                }
                callback.b();
            } else {
                callback.a(new Error(404, "no upload " + requestId.id));
            }
        }, 0);
    }
}

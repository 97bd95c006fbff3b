// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

public interface ImAttachmentProgressCallback {
    void a(ImAttachmentProgress progress);
}

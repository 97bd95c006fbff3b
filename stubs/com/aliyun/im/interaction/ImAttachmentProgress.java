// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

public class ImAttachmentProgress {
    /** Percent of the file uploaded, 0 to 100. */
    public int progress;

    public ImAttachmentProgress(int progress) {
        this.progress = progress;
    }
}

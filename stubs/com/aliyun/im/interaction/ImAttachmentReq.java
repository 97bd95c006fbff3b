// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

public class ImAttachmentReq {
    public final String id;
    public final String type;
    public final String path;
    public final String name;
    public String extra;

    private ImAttachmentReq(String id, String type, String path, String name) {
        this.id = id;
        this.type = type;
        this.path = path;
        this.name = name;
    }

    public static ImAttachmentReq CreateImageAttachment(String id, String path, String name) {
        return new ImAttachmentReq(id, "image", path, name);
    }

    public static ImAttachmentReq CreateAudioAttachment(String id, String path, String name) {
        return new ImAttachmentReq(id, "audio", path, name);
    }

    public static ImAttachmentReq CreateVideoAttachment(String id, String path, String name) {
        return new ImAttachmentReq(id, "video", path, name);
    }

    public static ImAttachmentReq CreateFileAttachment(String id, String path, String name) {
        return new ImAttachmentReq(id, "file", path, name);
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}

// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

/** An uploaded file as the IM service holds it. */
public class ImAttachment {
    public final String id;
    public final String type;
    public final String name;
    public final long size;
    public final String extra;

    public ImAttachment(String id, String type, String name, long size, String extra) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.size = size;
        this.extra = extra;
    }

    public String getId() {
        return id;
    }
}

// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

public class ImForwardMessageRsp {
    private final String data;

    public ImForwardMessageRsp(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}

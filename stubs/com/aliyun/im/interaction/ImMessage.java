// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

/** A C2C message; data is its JSON text. */
public class ImMessage {
    public String data;

    public ImMessage(String data) {
        this.data = data;
    }
}

// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

import com.aliyun.im.common.Error;

import java.util.ArrayList;

public interface ImSdkListener {
    /** The connection failed. */
    void e0(Error error);

    /** Connected. */
    void f0();

    /** Connecting. */
    void g0();

    void h0(String first, String second);

    /** Disconnected by the service, with the reason code. */
    void i0(int code);

    void j0(ImLinkStateEvent event);

    /** Reconnected. */
    void p0(ArrayList<ImGroupInfo> groups);

    /** The login token expired; hand a new one to the callback. */
    void v0(ImTokenCallback callback);
}

// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

import com.aliyun.im.interaction.stream.ImStreamMessage;

public interface ImMessageListener {
    /** A stream message frame arrived. */
    void m0(ImStreamMessage message);

    /** A C2C message arrived. */
    void q0(ImMessage message);

    /** A group message arrived. */
    void r0(ImMessage message, String groupId);

    /** An incoming stream ended. */
    void u0(String streamId, int endCode, int subCode, String subMsg);
}

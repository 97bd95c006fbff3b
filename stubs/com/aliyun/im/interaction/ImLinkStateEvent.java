// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

public class ImLinkStateEvent {
    public enum State {
        Disconnected, Connecting, Connected;

        public int getValue() {
            return ordinal();
        }
    }

    private final State current;
    private final State previous;

    public ImLinkStateEvent(State current, State previous) {
        this.current = current;
        this.previous = previous;
    }

    public State getCurrentState() {
        return current;
    }

    public State getPreviousState() {
        return previous;
    }
}

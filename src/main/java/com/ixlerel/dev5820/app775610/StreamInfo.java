package com.ixlerel.dev5820.app775610;

/**
 * The result of a {@link StreamInfoTask}: the stream's status-page figures.
 */
public class StreamInfo {

    public final ShoutcastInfo shoutcastInfo;

    public StreamInfo(ShoutcastInfo shoutcastInfo) {
        this.shoutcastInfo = shoutcastInfo;
    }
}

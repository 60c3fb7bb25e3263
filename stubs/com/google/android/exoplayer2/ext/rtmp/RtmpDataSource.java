// Stand-in: ExoPlayer's RTMP extension (extension-rtmp) is not served by the registry. MainActivity only
// creates its Factory and connects it to nothing, so the stand-in holds that Factory and no more.
package com.google.android.exoplayer2.ext.rtmp;

public final class RtmpDataSource {

    private RtmpDataSource() {}

    /**
     * Empty here, unlike ExoPlayer's Factory, which implements DataSource.Factory and creates RTMP
     * data sources.
     */
    public static final class Factory {
    }
}

/*
 * Builds the audio and video renderers for an HLS stream and reports them to a RendererBuilder
 * listener. buildRenderers stores the listener and starts a one-time playlist fetch. The fetcher
 * then calls back either onSingleManifest or onSingleManifestError. onSingleManifest builds a
 * shared allocator, load control, bandwidth meter and timestamp adjuster, and wires chunk sources,
 * sample sources and renderers from them. It adds a separate audio chain only when the playlist
 * lists alternate audio.
 */
package com.google.vr.sdk.widgets.video.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

public class HlsRendererBuilder implements RendererBuilder, ManifestFetcher.ManifestCallback<HlsPlaylist> {
    /**
     * Buffer sizes are counted in 65536-byte units: 54 × 65536 = 3,538,944 bytes for separate
     * audio, and 254 × 65536 = 16,646,144 bytes for the main stream.
     */
    private static final int AUDIO_BUFFER_SEGMENTS = 54;
    private static final int MAIN_BUFFER_SEGMENTS = 254;
    private final Context context;
    private final Handler handler;
    private RendererBuilder.Listener listener;
    private ManifestFetcher<HlsPlaylist> playlistFetcher;
    private final Uri uri;

    public HlsRendererBuilder(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        // The main looper is given to singleLoad, so the playlist callbacks run on the main
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void buildRenderers(RendererBuilder.Listener listener) {
        // Stored before the fetch starts, because both manifest callbacks report through this
        // field.
        this.listener = listener;
        HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();
        Context context = this.context;
        ManifestFetcher<HlsPlaylist> manifestFetcher = new ManifestFetcher<>(this.uri.toString(), new DefaultUriDataSource(context, "Video Player Widget"), hlsPlaylistParser);
        this.playlistFetcher = manifestFetcher;
        manifestFetcher.singleLoad(this.handler.getLooper(), this);
    }

    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
        // A single allocator of 65536-byte blocks and one load control are shared by the video and
        // audio sample sources, so both draw from the same buffer.
        DefaultAllocator allocator = new DefaultAllocator(65536);
        DefaultLoadControl loadControl = new DefaultLoadControl(allocator);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
        boolean hasMultipleAudioTracks = false;
        // Only a master playlist can list alternate audio. A plain media playlist always leaves
        // hasMultipleAudioTracks false.
        boolean z = manifest instanceof HlsMasterPlaylist;
        if (z) {
            hasMultipleAudioTracks = !((HlsMasterPlaylist) manifest).audios.isEmpty();
        }
        DefaultUriDataSource mainDataSource = new DefaultUriDataSource(this.context, bandwidthMeter, "Video Player Widget");
        // The true flag marks the main chunk source. It picks video variants with the default
        // track selector and uses the same bandwidth meter and timestamp adjuster as the audio
        // chain.
        HlsChunkSource videoChunkSource = new HlsChunkSource(true, mainDataSource, manifest, DefaultHlsTrackSelector.newDefaultInstance(this.context), bandwidthMeter, timestampAdjusterProvider);
        SampleSource videoSampleSource = new HlsSampleSource(videoChunkSource, loadControl, MAIN_BUFFER_SEGMENTS * 65536);
        MediaCodecAudioTrackRenderer audioRenderer = null;
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(this.context, videoSampleSource, MediaCodecSelector.DEFAULT, 1);
        if (hasMultipleAudioTracks) {
            DefaultUriDataSource audioDataSource = new DefaultUriDataSource(this.context, bandwidthMeter, "Video Player Widget");
            HlsChunkSource audioChunkSource = new HlsChunkSource(false, audioDataSource, manifest, DefaultHlsTrackSelector.newAudioInstance(), bandwidthMeter, timestampAdjusterProvider);
            SampleSource audioSampleSource = new HlsSampleSource(audioChunkSource, loadControl, AUDIO_BUFFER_SEGMENTS * 65536);
            // With separate audio, the audio renderer reads from both sample sources, the main one
            // and the audio-only one, and can select its track from either.
            MediaCodecAudioTrackRenderer audioRenderer2 = new MediaCodecAudioTrackRenderer(new SampleSource[]{videoSampleSource, audioSampleSource}, MediaCodecSelector.DEFAULT, null, true, null, null, AudioCapabilities.getCapabilities(this.context), 3);
            audioRenderer = audioRenderer2;
        } else {
            // Without alternate audio, the audio is taken from the same sample source as the
            // video.
            MediaCodecAudioTrackRenderer audioRenderer3 = new MediaCodecAudioTrackRenderer(videoSampleSource, MediaCodecSelector.DEFAULT);
            audioRenderer = audioRenderer3;
        }
        this.listener.onRenderersReady(audioRenderer, new TrackRenderer[]{videoRenderer});
    }

    @Override
    public void onSingleManifestError(IOException e) {
        RendererBuilder.Listener listener = this.listener;
        String valueOf = String.valueOf(e);
        // The capacity is the error text's length plus 30, which is exactly the length of "Error
        // fetching video manifest " including its trailing space.
        listener.onRenderersError(new StringBuilder(String.valueOf(valueOf).length() + 30).append("Error fetching video manifest ").append(valueOf).toString());
    }
}

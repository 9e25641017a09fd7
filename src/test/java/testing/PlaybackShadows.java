/*
 * Lets ExoPlayer play under Robolectric. addMp3Decoder lists a decoder for audio/mpeg in
 * ShadowMediaCodecList and registers its behaviour with ShadowMediaCodec: it consumes each input
 * and outputs zero bytes. ClockedAudioTrack caps the reported play head by the time spent playing
 * on SystemClock.
 */
package testing;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** ExoPlayer under Robolectric: an "audio/mpeg" decoder giving silent PCM, and an AudioTrack played at the clock's pace. */
public final class PlaybackShadows {
    private PlaybackShadows() {
    }

    public static void addMp3Decoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false).build();
        // The same name links this list entry to the decoder registered below.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setIsEncoder(false).setCapabilities(caps).build());
        // Input buffers of 8192 bytes and output buffers of 1152 * 2 = 2304 bytes.
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 1152 * 2, (in, out) -> {
            // Marks the whole input as consumed.
            in.position(in.limit());
            // Writes zero bytes, at most 2304 and never more than the room left.
            out.put(new byte[Math.min(out.remaining(), 1152 * 2)]);
        }));
    }

    /** The play head follows Robolectric's clock instead of jumping to the bytes written. */
    @Implements(AudioTrack.class)
    public static class ClockedAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        /**
         * since is the uptime when playing started, or −1 while paused; playedMs sums the finished
         * stretches.
         */
        private long playedMs, since = -1;

        @Implementation
        @Override
        protected void play() {
            super.play();
            // A second play while running keeps the original start time.
            if (since < 0) since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void pause() {
            // directlyOn runs the real AudioTrack pause instead of entering this shadow method
            // again.
            Shadow.directlyOn(track, AudioTrack.class, "pause");
            if (since >= 0) playedMs += SystemClock.uptimeMillis() - since;
            since = -1;
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long ms = playedMs + (since < 0 ? 0 : SystemClock.uptimeMillis() - since);
            // The smaller of frames written and frames due by elapsed time: 500 ms at 44100 Hz
            // allows 22050.
            return (int) Math.min(super.getPlaybackHeadPosition(), ms * track.getSampleRate() / 1000);
        }
    }
}

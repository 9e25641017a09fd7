/*
 * Stand-in for the media the real services host: pictures (solid-colour PNGs made with
 * javax.imageio), MP3 audio (MPEG-1 Layer III silent frames), the HLS streams of the video
 * catalogue (master playlist with three variants, VOD and sliding-window live media playlists,
 * packed-audio .mp3 segments with their ID3 timestamps), the ad creatives and the clip embed pages, on media.stand-in.example.
 */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** Generated pictures, audio and HLS streams. */
final class Media {
    static final String BASE = "https://" + StandInServer.MEDIA;
    /** HLS variants: name, width, height, audio bitrate in kbit/s. */
    static final Object[][] VARIANTS = {{"360p", 640, 360, 64}, {"480p", 854, 480, 96}, {"720p", 1280, 720, 128}};
    static final int SEGMENT_SEC = 6, SAMPLE_RATE = 48000, FRAME_SAMPLES = 1152;
    private static final Map<String, byte[]> PNG = new ConcurrentHashMap<>();
    private static final Pattern HLS = Pattern.compile("/hls/(\\w+)/(?:master\\.m3u8|(\\w+)/(index\\.m3u8|(\\d+)\\.mp3))");
    private static final Pattern AD = Pattern.compile("/ads/(\\w+)-(\\d+)\\.mp4");

    static void serve(StandInServer.Req r) throws IOException {
        Matcher m;
        if (r.path.endsWith(".png")) png(r);
        else if ((m = HLS.matcher(r.path)).matches()) hls(r, m);
        else if ((m = AD.matcher(r.path)).matches()) {
            AdServer.Ad ad = AdServer.ADS.get(m.group(1));
            int kbps = Integer.parseInt(m.group(2));
            if (ad != null && frameBytes(kbps) > 0) r.send(200, "video/mp4", mp3(kbps, ad.sec()));
        } else if (r.path.startsWith("/embed/")) {
            String clip = r.path.substring(7);
            r.text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Клип " + clip
                    + "</title></head><body style=\"margin:0;background:#000\"><audio controls src=\"" + BASE
                    + "/clips/" + clip + ".mp3\"></audio></body></html>");
        } else if (r.path.startsWith("/clips/") && r.path.endsWith(".mp3")) {
            r.send(200, "audio/mpeg", mp3(128, 10));
        }
    }

    /** A PNG of one colour taken from the path; covers and avatars square, other pictures 16:9. */
    static void png(StandInServer.Req r) throws IOException {
        String key = r.host + r.path;
        boolean square = r.path.contains("cover") || r.path.contains("avatar");
        r.send(200, "image/png", PNG.computeIfAbsent(key, k -> {
            int w = square ? 300 : 320, h = square ? 300 : 180;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(Math.floorMod(k.hashCode(), 360) / 360f, 0.55f, 0.8f);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }));
    }

    /** Bytes of one MPEG-1 Layer III frame at 48 kHz (no padding needed: 144 * bitrate / 48000). */
    static int frameBytes(int kbps) {
        return bitrateIndex(kbps) > 0 ? 144 * kbps * 1000 / SAMPLE_RATE : 0;
    }

    private static int bitrateIndex(int kbps) {
        int[] rates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        for (int i = 1; i < rates.length; i++) if (rates[i] == kbps) return i;
        return 0;
    }

    /**
     * Silent mono MP3: frames with a valid header (sync, MPEG-1, Layer III, no CRC, 48 kHz, mono)
     * and zeroed side info and main data, i.e. granules with no Huffman data.
     */
    static byte[] mp3(int kbps, double seconds) {
        int size = frameBytes(kbps), frames = (int) Math.round(seconds * SAMPLE_RATE / FRAME_SAMPLES);
        byte[] out = new byte[size * frames];
        for (int f = 0; f < frames; f++) {
            int o = f * size;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB;
            out[o + 2] = (byte) (bitrateIndex(kbps) << 4 | 1 << 2);
            out[o + 3] = (byte) 0xC4;
        }
        return out;
    }

    private static void hls(StandInServer.Req r, Matcher m) throws IOException {
        RenritecApi.Video v = RenritecApi.video(m.group(1));
        if (v == null || v.kind().equals("limit")) return;
        String type = "application/vnd.apple.mpegurl";
        if (m.group(2) == null) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            for (Object[] q : VARIANTS)
                b.append("#EXT-X-STREAM-INF:BANDWIDTH=").append((int) q[3] * 1000).append(",RESOLUTION=").append(q[1])
                        .append('x').append(q[2]).append(",CODECS=\"mp4a.6B\"\n").append(q[0]).append("/index.m3u8\n");
            r.text(200, type, b.toString());
            return;
        }
        Object[] variant = null;
        for (Object[] q : VARIANTS) if (q[0].equals(m.group(2))) variant = q;
        if (variant == null) return;
        boolean live = v.kind().equals("live");
        long now = System.currentTimeMillis() / 1000, last = now / SEGMENT_SEC - 1;
        int count = live ? (v.dvr() ? 30 : 5) : (v.sec() + SEGMENT_SEC - 1) / SEGMENT_SEC;
        long first = live ? last - count + 1 : 0;
        if (m.group(4) != null) {
            long n = Long.parseLong(m.group(4));
            if (n < first - (live ? 10 : 0) || n > (live ? last + 1 : count - 1)) return;
            double sec = live ? SEGMENT_SEC : Math.min(SEGMENT_SEC, v.sec() - n * SEGMENT_SEC);
            r.send(200, "audio/mpeg", timestamped(n * SEGMENT_SEC * 90000L, mp3((int) variant[3], sec)));
            return;
        }
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SEC
                + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n" + (live ? "" : "#EXT-X-PLAYLIST-TYPE:VOD\n"));
        for (long n = first; n < first + count; n++) {
            double sec = live ? SEGMENT_SEC : Math.min(SEGMENT_SEC, v.sec() - n * SEGMENT_SEC);
            if (live) b.append("#EXT-X-PROGRAM-DATE-TIME:").append(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")
                    .format(Instant.ofEpochSecond(n * SEGMENT_SEC).atZone(ZoneId.systemDefault()))).append('\n');
            b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%d.mp3\n", sec, n));
        }
        r.text(200, type, b.append(live ? "" : "#EXT-X-ENDLIST\n").toString());
    }

    /** A packed-audio segment: an ID3 PRIV frame with its MPEG-TS timestamp (90 kHz, 33 bits), then the MP3 frames. */
    static byte[] timestamped(long ts90k, byte[] audio) {
        byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        int frame = owner.length + 9;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(20 + frame + audio.length);
        b.put(new byte[] {'I', 'D', '3', 4, 0, 0}).putInt(10 + frame).put(new byte[] {'P', 'R', 'I', 'V'}).putInt(frame)
                .putShort((short) 0).put(owner).put((byte) 0).putLong(ts90k & 0x1FFFFFFFFL).put(audio);
        return b.array();
    }

    /** Master playlist URL of a catalogue video. */
    static String master(String videoId) {
        return BASE + "/hls/" + videoId + "/master.m3u8";
    }
}

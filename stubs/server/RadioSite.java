/*
 * Stand-in for the radio station's services: metaserver.hostingradio.ru (now playing, three earlier
 * tracks, covers), meta.fmgid.com (the id of the track now playing) and
 * tntradio.hostingradio.ru:8027 (the MP3 stream). A new track starts every three minutes of the
 * clock, cycling through a small list.
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static stubs.server.StandInServer.map;

/** Radio metadata and stream. */
final class RadioSite {
    static final int TRACK_SEC = 180;
    static final String[][] TRACKS = {{"Анна Ветрова", "Лето без тебя"}, {"Группа «Маяк»", "Дорога домой"},
            {"Марк Орлов", "Танцуй со мной"}, {"Вера Лис", "Небо"}, {"Полярный экспресс", "Север"},
            {"Старый двор", "Гитара"}, {"Ночные огни", "Город"}, {"DJ Тайга", "Ритм"}};
    /** Tracks skipped ahead by POST /__stand-in/radio/next. */
    static final AtomicInteger skip = new AtomicInteger();

    static void serve(StandInServer.Req r) throws IOException {
        long now = System.currentTimeMillis() / 1000, slot = now / TRACK_SEC + skip.get();
        switch (r.host + r.path) {
            case "metaserver.hostingradio.ru/tntradio.json" -> {
                List<Object> prev = new ArrayList<>();
                for (long s = slot - 3; s < slot; s++) prev.add(track(s));
                Map<String, Object> cur = track(slot);
                cur.put("next", TRACK_SEC - now % TRACK_SEC);
                cur.put("uniqueid", "tnt-" + slot);
                cur.put("prev_tracks", prev);
                r.json(200, cur);
            }
            case "meta.fmgid.com/stations/tntradio/id.json" -> r.json(200, map("uniqueid", "tnt-" + slot));
            case "tntradio.hostingradio.ru/tntradio128.mp3" -> r.send(200, "audio/mpeg", Media.mp3(128, 30));
            default -> {
                if (r.path.startsWith("/covers/") && r.path.endsWith(".png")) Media.png(r);
            }
        }
    }

    /** Artist, title and cover of the track playing in a three-minute slot. */
    static Map<String, Object> track(long slot) {
        int i = (int) Math.floorMod(slot, (long) TRACKS.length);
        return map("artist", TRACKS[i][0], "title", TRACKS[i][1],
                "cover", "https://metaserver.hostingradio.ru/covers/" + (i + 1) + ".png");
    }
}

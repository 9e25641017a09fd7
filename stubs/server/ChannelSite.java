/*
 * Stand-in for the TV channel's sites: channel.example (the broadcast schedule for yesterday, today
 * and tomorrow, dated by the clock, and the program list behind Basic auth) and zaltalia.ru (each
 * program's episodes with their clip embeds), with their pictures.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubs.server.StandInServer.map;

/** The schedule, the program list and the episodes. */
final class ChannelSite {
    record Program(String id, String title, String about) { }

    static final List<Program> PROGRAMS = List.of(
            new Program("101", "Утро на канале", "Новости, погода и гости студии"),
            new Program("102", "Новости", ""),
            new Program("103", "Кулинарный поединок", "Два повара и одна корзина продуктов"),
            new Program("104", "Музыкальный час", "Клипы и премьеры недели"),
            new Program("105", "Большой вопрос", "Ток-шоу о главном"),
            new Program("106", "Кино на ночь", "Художественный фильм"));
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /** The credentials the app's Authenticator answers with. */
    private static final String BASIC = "Basic "
            + Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes(StandardCharsets.UTF_8));

    static void serve(StandInServer.Req r) throws IOException {
        boolean channel = r.host.equals("channel.example");
        if (r.path.endsWith(".png")) Media.png(r);
        else if (channel && r.path.equals("/api/program.json")) r.json(200, schedule(LocalDate.now()));
        else if (channel && r.path.equals("/api/programs.json")) {
            if (!BASIC.equals(r.header("Authorization"))) {
                r.x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"programs\"");
                r.json(401, map("detail", "Требуется авторизация."));
                return;
            }
            List<Object> list = new ArrayList<>();
            for (Program p : PROGRAMS)
                list.add(map("title", p.title, "id", p.id, "img", "/upload/programs/" + p.id + ".png"));
            r.json(200, list);
        } else if (!channel && r.path.startsWith("/api/programs/") && r.path.endsWith(".json")) {
            String id = r.path.substring(14, r.path.length() - 5);
            for (Program p : PROGRAMS) if (p.id.equals(id)) r.json(200, episodes(p, LocalDate.now()));
        }
    }

    /**
     * Yesterday, today and tomorrow, one program an hour from 00:00; today's list also names the
     * program starting at 24:00, so at 23:xx a next program exists too.
     */
    static List<Object> schedule(LocalDate today) {
        List<Object> days = new ArrayList<>();
        for (int d = -1; d <= 1; d++) {
            LocalDate day = today.plusDays(d);
            List<Object> items = new ArrayList<>();
            for (int h = 0; h < (d == 0 ? 25 : 24); h++) {
                LocalDate on = day.plusDays(h / 24);
                Program p = PROGRAMS.get(Math.floorMod(h % 24 + on.getDayOfYear(), PROGRAMS.size()));
                items.add(map("time", String.format(Locale.ROOT, "%02d:00", h), "title", p.title, "description", p.about,
                        "img", "/upload/schedule/" + p.id + ".png", "programId", p.id));
            }
            days.add(map("date", day.format(DAY), "items", items));
        }
        return days;
    }

    /** Four weekly episodes, newest first; the oldest has lost its clip (video_code null). */
    static List<Object> episodes(Program p, LocalDate today) {
        List<Object> list = new ArrayList<>();
        for (int n = 0; n < 4; n++) {
            String code = p.id + "-" + n, date = today.minusWeeks(n).format(DAY);
            Map<String, Object> e = map("title", p.title + ": выпуск от " + date,
                    "preview_text", (p.about.isEmpty() ? "Выпуск программы" : p.about) + ", " + date + ".",
                    "img", n == 1 ? "" : "/upload/episodes/" + code + ".png",
                    "img2x", "/upload/episodes/" + code + "@2x.png", "video_code", n == 3 ? null : iframe(code));
            list.add(e);
        }
        return list;
    }

    /** The embed code the sites give for a clip. */
    static String iframe(String clip) {
        return "<iframe src=\"" + Media.BASE + "/embed/" + clip
                + "\" width=\"640\" height=\"360\" frameborder=\"0\" allowfullscreen></iframe>";
    }
}

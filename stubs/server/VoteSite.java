/*
 * Stand-in for the viewers' vote services: broadcast.example (the list of votes, each vote with its
 * options, casting a vote, whole percentages counted in memory) and vote-portal.example (the same
 * votes with decimal percentages, read by the previous-vote screen), with their pictures.
 */
package stubs.server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.server.StandInServer.map;

/** Votes and their counts. */
final class VoteSite {
    record Item(int id, String title, int seed) { }

    record Vote(int id, String title, String text, List<Item> items) { }

    static final Vote CURRENT = new Vote(12, "Песня месяца",
            "Выбираем песню месяца! Четыре исполнителя прошли в финал нашего конкурса, и теперь всё решают"
                    + " зрители. Посмотрите выступления финалистов, выберите понравившееся и отдайте за него свой"
                    + " голос. Проголосовать можно один раз. Итоги голосования мы объявим в прямом эфире в"
                    + " воскресенье вечером, а победитель исполнит свою песню на большом праздничном концерте."
                    + " Подробные условия участия читайте в правилах голосования.",
            List.of(new Item(1201, "Анна Ветрова — «Лето без тебя»", 27), new Item(1202, "Группа «Маяк» — «Дорога домой»", 41),
                    new Item(1203, "Марк Орлов — «Танцуй со мной»", 9), new Item(1204, "Вера Лис — «Небо»", 18)));
    static final Vote PREVIOUS = new Vote(11, "Лучший выпуск сезона",
            "Голосование завершено. Спасибо всем, кто выбирал лучший выпуск сезона! Результаты — ниже.",
            List.of(new Item(1101, "Кулинарный поединок: финал", 85), new Item(1102, "Большой вопрос: о городе", 120),
                    new Item(1103, "Музыкальный час: премьеры", 31), new Item(1104, "Утро на канале: юбилей", 64)));
    private static final Map<Integer, Integer> COUNTS = new ConcurrentHashMap<>();
    private static final Pattern CAST = Pattern.compile("/api/vote/(\\d+)/(\\d+)");
    private static final DateTimeFormatter STOP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** Set by POST /__stand-in/vote/close: the current vote then stopped an hour ago. */
    static volatile boolean currentClosed;

    static void reset() {
        for (Vote v : List.of(CURRENT, PREVIOUS)) for (Item i : v.items) COUNTS.put(i.id, i.seed);
        currentClosed = false;
    }

    static void serve(StandInServer.Req r) throws IOException {
        boolean portal = r.host.equals("vote-portal.example");
        String path = r.path.trim();
        Matcher m = CAST.matcher(path);
        if (path.endsWith(".png")) Media.png(r);
        else if (!portal && path.equals("/api/vote.json")) {
            r.json(200, List.of(map("id", CURRENT.id, "title", CURRENT.title), map("id", PREVIOUS.id, "title", PREVIOUS.title)));
        } else if (path.startsWith("/api/vote/") && path.endsWith(".json")) {
            Vote v = vote(path.substring(10, path.length() - 5));
            if (v != null) r.json(200, describe(v, portal));
        } else if (!portal && m.matches()) {
            Vote v = vote(m.group(1));
            if (v == null) return;
            if (!open(v)) {
                r.json(403, map("detail", "Голосование завершено."));
                return;
            }
            int item = Integer.parseInt(m.group(2));
            if (v.items.stream().noneMatch(i -> i.id == item)) return;
            COUNTS.merge(item, 1, Integer::sum);
            List<Object> items = new ArrayList<>();
            for (Item i : v.items) items.add(map("id", i.id, "percent", Math.round(percent(v, i))));
            r.json(200, map("status", "ok", "voteItems", items));
        }
    }

    private static Vote vote(String id) {
        return id.equals("" + CURRENT.id) ? CURRENT : id.equals("" + PREVIOUS.id) ? PREVIOUS : null;
    }

    /** The current vote stops in three days at 21:00 (the year's last hour at the latest); the previous one stopped four days ago. */
    static LocalDateTime stop(Vote v) {
        LocalDate today = LocalDate.now();
        if (v == PREVIOUS) return today.minusDays(4).atTime(21, 0);
        if (currentClosed) return LocalDateTime.now().minusHours(1).withSecond(0).withNano(0);
        LocalDateTime stop = today.plusDays(3).atTime(21, 0), yearEnd = today.withDayOfYear(today.lengthOfYear()).atTime(23, 0);
        return stop.isAfter(yearEnd) ? yearEnd : stop;
    }

    static boolean open(Vote v) {
        return LocalDateTime.now().isBefore(stop(v));
    }

    private static double percent(Vote v, Item item) {
        int total = v.items.stream().mapToInt(i -> COUNTS.get(i.id)).sum();
        return total == 0 ? 0 : 100.0 * COUNTS.get(item.id) / total;
    }

    private static Map<String, Object> describe(Vote v, boolean decimal) {
        List<Object> items = new ArrayList<>();
        for (Item i : v.items)
            items.add(map("id", i.id, "title", i.title,
                    "image", map("main", "/upload/vote/" + i.id + ".png", "main2x", "/upload/vote/" + i.id + "@2x.png"),
                    "percent", decimal ? Math.round(percent(v, i) * 10) / 10.0 : Math.round(percent(v, i)),
                    "videoCode", ChannelSite.iframe("vote-" + i.id)));
        return map("id", v.id, "title", v.title, "dateStopVoting", stop(v).format(STOP),
                "image", map("main", "/upload/vote/" + v.id + ".png", "main2x", "/upload/vote/" + v.id + "@2x.png"),
                "text", v.text, "voteItems", items);
    }
}

/*
 * Stand-in for the video platform behind the player SDK: the https://renritec.ru/api/ API (play
 * options and track info for a small catalogue, phone sign-in and account/profile updates as a plain
 * stand-in, search autocomplete, branding, playlists, paged feeds), its statistics endpoint
 * https://renritec.ru/api/play/stats/ and the player log collector https://log.renritec.ru/dbg/player_stat.
 * Any non-blank Authorization header counts as a signed-in viewer.
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.server.StandInServer.field;
import static stubs.server.StandInServer.map;

/** Catalogue, accounts and the rest of the platform API. */
final class RenritecApi {
    static final String APP_VIDEO = "5a294ae1ed12c44c7053301fb5fa9ba0", LIVE_VIDEO = "7c1e0d6a2b5f4e3a9d8c7b6a5f4e3d2c",
            ADULT_VIDEO = "a0d1c2b3e4f5061728394a5b6c7d8e9f", LIMIT_VIDEO = "b1e2d3c4f5a6978899aabbccddeeff00",
            NEXT_VIDEO = "c2f3e4d5a6b7c8d9e0f1a2b3c4d5e6f7", ADS_VIDEO = "d3a4b5c6d7e8f9a0b1c2d3e4f5a6b7c8",
            FB_VIDEO = "e4b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9", CAP_VIDEO = "f5c6d7e8f9a0b1c2d3e4f5a6b7c8d9e0";

    /** A catalogue video; kind: vod, live, adult, limit (options carry a limit error), ads, fb, cap (two prerolls, one allowed a row). */
    record Video(String id, String title, int sec, String kind, boolean dvr) { }

    static final List<Video> CATALOGUE = List.of(
            new Video(APP_VIDEO, "Эфир телеканала: лучшее за день", 120, "vod", false),
            new Video(LIVE_VIDEO, "Прямой эфир", 0, "live", true),
            new Video(ADULT_VIDEO, "Кино на ночь", 60, "adult", false),
            new Video(LIMIT_VIDEO, "Концерт: полная версия", 90, "limit", false),
            new Video(NEXT_VIDEO, "Анонс недели", 12, "vod", false),
            new Video(ADS_VIDEO, "Кулинарный поединок: лучшее", 60, "ads", false),
            new Video(FB_VIDEO, "Музыкальный час: премьера", 30, "fb", false),
            new Video(CAP_VIDEO, "Утро на канале: коротко", 30, "cap", false));
    /** The known account: this phone and password sign in; the email account's password is the same. */
    static final String PHONE = "+79990001122", PASSWORD = "zaltalia", SMS_PASSWORD = "246810";
    static final long VIEWER_ID = 1001;
    static final String[] WORDS = {"новости", "новости спорта", "новый сезон", "погода", "полезные советы", "концерт",
            "кино", "кинопремьеры", "кулинария", "кулинарный поединок", "музыка", "музыкальный час", "мультфильмы",
            "сериал", "спорт", "шоу", "ток-шоу", "большой вопрос", "утро на канале"};
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> PLAYLISTS = new ConcurrentHashMap<>();
    private static final Map<String, Object> ACCOUNT = new ConcurrentHashMap<>();
    private static final String BAD_PHONE = "Введите правильный номер телефона.";

    static void reset() {
        PASSWORDS.clear();
        PASSWORDS.put(PHONE, PASSWORD);
        PLAYLISTS.clear();
        PLAYLISTS.put("favorites", new CopyOnWriteArrayList<>(List.of(APP_VIDEO)));
        PLAYLISTS.put("later", new CopyOnWriteArrayList<>());
        ACCOUNT.clear();
        ACCOUNT.put("password", PASSWORD);
    }

    static Video video(String id) {
        for (Video v : CATALOGUE) if (v.id.equals(id)) return v;
        return null;
    }

    private static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    static void serve(StandInServer.Req r) throws IOException {
        if (r.host.equals("log.renritec.ru")) {
            if (!r.path.equals("/dbg/player_stat")) return;
            if (!allowed(r, "POST")) return;
            boolean ok = field(r.text(), "guid") != null && r.text().contains("\"events\"");
            r.json(ok ? 200 : 400, ok ? map("status", "ok") : map("detail", "Ожидались guid и events."));
            return;
        }
        if (!r.path.startsWith("/api/")) return;
        String p = r.path.substring(5);
        Matcher m;
        if (p.equals("play/stats/")) {
            r.json(r.p("event") == null ? 400 : 200, map("status", r.p("event") == null ? "no event" : "ok"));
        } else if ((m = match("play/options/(\\w+)/", p)) != null) {
            if (allowed(r, "GET")) options(r, video(m.group(1)));
        } else if ((m = match("play/trackinfo/(\\w+)/", p)) != null) {
            if (allowed(r, "GET")) trackinfo(r, video(m.group(1)));
        } else if (p.startsWith("accounts/") || p.equals("profile/avatar/")) {
            account(r, p);
        } else if (p.equals("search/autocomplete/video/")) {
            String query = r.p("query");
            List<Object> results = new ArrayList<>();
            for (String w : WORDS)
                if (query != null && results.size() < 10 && w.startsWith(query.trim().toLowerCase())) results.add(map("value", w));
            r.json(query == null ? 400 : 200, map("results", results));
        } else if (p.equals("promo/branding/best/")) {
            String showcase = r.p("showcase");
            if (showcase == null || !showcase.matches("\\d+")) r.json(400, map("detail", "Не указана витрина."));
            else r.json(200, map("id", Long.parseLong(showcase), "is_active", true, "banner", List.of(
                    map("id", 1, "picture", Media.BASE + "/img/banner-1.png", "target", "/list/tnt-premier", "labels", List.of("Премьера")),
                    map("id", 2, "picture", Media.BASE + "/img/banner-2.png", "target", "video/" + APP_VIDEO + "/", "labels", List.of()),
                    map("id", 3, "picture", Media.BASE + "/img/banner-3.png", "target", "https://advertiser.example/product.html",
                            "labels", List.of("Реклама")))));
        } else if ((m = match("playlist/(\\w+)/video/(\\w+)/", p)) != null) {
            playlistChange(r, PLAYLISTS.get(m.group(1)), m.group(2));
        } else if ((m = match("playlist/(\\w+)/", p)) != null) {
            List<String> ids = PLAYLISTS.get(m.group(1));
            if (ids != null) {
                List<Video> videos = new ArrayList<>();
                for (String id : ids) videos.add(video(id));
                page(r, videos, p);
            }
        } else if ((m = match("feeds/(\\w+)/", p)) != null) {
            page(r, CATALOGUE, p);
        }
    }

    /**
     * Answers 405 with only a detail body and no Allow header, though HTTP requires a server to
     * send Allow with that status.
     */
    private static boolean allowed(StandInServer.Req r, String method) throws IOException {
        if (r.is(method)) return true;
        r.json(405, map("detail", "Метод \"" + r.method + "\" не разрешён."));
        return false;
    }

    /**
     * This 401 has no WWW-Authenticate header, though HTTP requires one with that status;
     * ChannelSite's Basic-auth route does set it.
     */
    private static boolean signedIn(StandInServer.Req r) throws IOException {
        String auth = r.header("Authorization");
        if (auth != null && !auth.isBlank()) return true;
        r.json(401, map("detail", "Учётные данные не были предоставлены."));
        return false;
    }

    static void options(StandInServer.Req r, Video v) throws IOException {
        if (v == null) {
            r.json(404, map("detail", "Видео не найдено."));
            return;
        }
        boolean live = v.kind.equals("live"), limit = v.kind.equals("limit");
        String auth = r.header("Authorization");
        r.json(200, map("video_balancer", live || limit ? null : map("m3u8", Media.master(v.id)),
                "live_streams", live ? map("hls", List.of(map("url", Media.master(v.id), "is_dvr", v.dvr))) : null,
                "detail", !limit ? null : map("languages", List.of(map("title", "Лимит просмотров исчерпан",
                                "description", "Вы исчерпали лимит просмотров на сегодня. Попробуйте завтра.",
                                "url_title", "Подробнее")),
                        "image", Media.BASE + "/img/limit.png", "url", "https://renritec.ru/limits/"),
                "is_adult", v.kind.equals("adult"), "advert", adverts(v),
                "limits", List.of(map("name", "preroll", "limit", v.kind.equals("cap") ? 1 : 2), map("name", "midroll", "limit", 1),
                        map("name", "pauseroll", "limit", 1), map("name", "postroll", "limit", 1)),
                "mobile", true, "viewer", auth == null || auth.isBlank() ? null : VIEWER_ID, "referer", r.p("referer"),
                "fts", live ? (System.currentTimeMillis() / 1000 / Media.SEGMENT_SEC - 30) * Media.SEGMENT_SEC : 0));
    }

    /** Ad breaks only for the dedicated ad videos; every template points at this server's VAST routes. */
    static List<Object> adverts(Video v) {
        if (v.kind.equals("fb")) return List.of(advert("preroll", "/vast/facebook.xml"));
        if (v.kind.equals("cap")) return List.of(advert("preroll", "/vast/inline/a3.xml"), advert("preroll1", "/vast/inline/a2.xml"));
        if (!v.kind.equals("ads")) return List.of();
        Map<String, Object> mid = advert("midroll", "/vast/inline/a2.xml");
        mid.putAll(map("start", 20, "count", 1, "delay", 0));
        return List.of(advert("preroll", "/vast/wrapper/a1.xml"), advert("preroll2", "/vast/empty.xml"), mid,
                advert("pauseroll", "/vast/inline/a3.xml"), advert("postroll", "/vast/inline/a1.xml"));
    }

    private static Map<String, Object> advert(String name, String path) {
        return map("name", name, "url_template", AdServer.BASE + path
                + "?video={{contentId}}&pos={{second}}&pid={{pid}}&mid={{mid}}&r={{random}}", "xmltimeout", 5, "adtimeout", 10);
    }

    static void trackinfo(StandInServer.Req r, Video v) throws IOException {
        if (v == null) {
            r.json(404, map("detail", "Видео не найдено."));
            return;
        }
        boolean live = v.kind.equals("live");
        r.json(200, map("id", v.id, "track_id", 500000 + CATALOGUE.indexOf(v), "title", v.title,
                "duration", live ? null : v.sec * 1000L, "is_livestream", live, "is_adult", v.kind.equals("adult"),
                "cuepoints", v.kind.equals("ads") ? List.of(map("time", 20000)) : List.of(),
                "tags", List.of(map("id", 7, "name", "тв")), "category", map("id", 13, "name", "Телепередачи"),
                "author", map("id", 777, "name", "Зал Талия"), "thumbnail_url", Media.BASE + "/img/video-" + v.id + ".png"));
    }

    /** "+7 999 000-11-22", "79990001122" and "89990001122" all give "+79990001122"; null when not a number. */
    private static String phone(String login) {
        String d = login == null ? "" : login.replaceAll("\\D", "");
        if (d.length() == 11 && d.startsWith("8")) d = "7" + d.substring(1);
        return d.length() >= 11 && d.length() <= 15 ? "+" + d : null;
    }

    private static void account(StandInServer.Req r, String p) throws IOException {
        boolean json = String.valueOf(r.header("Content-Type")).startsWith("application/json");
        Map<String, String> form = r.form();
        String phone = phone(json ? field(r.text(), "phone") : r.is("GET") ? r.p("phone") : form.get("phone"));
        String password = json ? field(r.text(), "password") : form.get("password");
        switch (p) {
            case "accounts/check/phone/" -> {
                if (!allowed(r, "GET")) return;
                if (phone == null) r.json(400, map("phone", List.of(BAD_PHONE)));
                else r.json(200, map("status", PASSWORDS.containsKey(phone) ? "ok" : "new", "sent", false));
            }
            // No SMS is sent here. The number, new or known, is given the fixed SMS_PASSWORD,
            // which replaces any password it had, so a later login must use that code.
            case "accounts/sendpass/phone/" -> {
                if (!allowed(r, "POST")) return;
                if (phone == null) r.json(400, map("success", false, "phone", List.of(BAD_PHONE)));
                else {
                    PASSWORDS.put(phone, SMS_PASSWORD);
                    r.json(200, map("success", true));
                }
            }
            // The token is built from the number alone, so the same number always gets the same
            // token.
            case "accounts/login/phone/" -> {
                if (!allowed(r, "POST")) return;
                if (phone == null) r.json(400, map("success", false, "message", map("phone", List.of(BAD_PHONE))));
                else if (!PASSWORDS.containsKey(phone))
                    r.json(400, map("success", false, "message", map("phone", List.of("Номер телефона не зарегистрирован."))));
                else if (!PASSWORDS.get(phone).equals(password))
                    r.json(400, map("success", false, "reason", "wrong_password", "message", "Неверный номер телефона или пароль."));
                else r.json(200, map("success", true, "token", "stand-in-token-" + phone.substring(1)));
            }
            case "accounts/link/phone/" -> {
                if (!allowed(r, "POST") || !signedIn(r)) return;
                if (phone == null) r.json(400, map("success", false, "reason", BAD_PHONE));
                else if (PASSWORDS.containsKey(phone))
                    r.json(400, map("success", false, "reason", "Этот номер уже привязан к другому аккаунту."));
                else if (badPassword(r, password)) return;
                else {
                    PASSWORDS.put(phone, password);
                    r.json(200, map("success", true));
                }
            }
            case "accounts/edit/password/phone/" -> {
                if (!allowed(r, "POST") || json && !signedIn(r)) return;
                if (phone == null || !PASSWORDS.containsKey(phone))
                    r.json(400, map("success", false, "message", "Номер телефона не зарегистрирован."));
                else if (json && !PASSWORDS.get(phone).equals(field(r.text(), "current_pass")))
                    r.json(400, map("success", false, "message", "Неверный текущий пароль."));
                else if (!badPassword(r, password)) {
                    PASSWORDS.put(phone, password);
                    r.json(200, map("success", true, "message", "Пароль изменён."));
                }
            }
            // Every caller shares one ACCOUNT and the token is never read. reset sets its password
            // back to PASSWORD.
            case "accounts/edit/password/" -> {
                if (!allowed(r, "PUT") || !signedIn(r)) return;
                String next = field(r.text(), "new_pass");
                if (!ACCOUNT.get("password").equals(field(r.text(), "current_pass")))
                    r.json(400, map("success", false, "message", "Неверный текущий пароль."));
                else if (next == null || !next.equals(field(r.text(), "again_pass")))
                    r.json(400, map("success", false, "message", "Пароли не совпадают."));
                else if (!badPassword(r, next)) {
                    ACCOUNT.put("password", next);
                    r.json(200, map("success", true, "message", "Пароль изменён."));
                }
            }
            case "accounts/visitor/" -> {
                if (!allowed(r, "PUT") || !signedIn(r)) return;
                String name = field(r.text(), "name"), birth = field(r.text(), "birthdate"), female = field(r.text(), "is_female");
                if (name == null || name.isBlank() || birth == null || !birth.matches("\\d{4}-\\d{2}-\\d{2}|\\d{2}\\.\\d{2}\\.\\d{4}")
                        || !"true".equals(female) && !"false".equals(female))
                    r.json(400, map("detail", "Проверьте имя, дату рождения и пол."));
                else {
                    ACCOUNT.putAll(map("name", name, "birthdate", birth, "is_female", Boolean.parseBoolean(female)));
                    r.json(200, map("detail", "Данные сохранены."));
                }
            }
            case "profile/avatar/" -> {
                if (!allowed(r, "POST") || !signedIn(r)) return;
                if (!r.text().contains("name=\"avatar\"")) r.json(400, map("detail", "Файл не передан."));
                else {
                    ACCOUNT.merge("avatars", 1, (a, b) -> (Integer) a + 1);
                    r.json(200, map("success", true, "avatar_url",
                            Media.BASE + "/upload/avatar/" + VIEWER_ID + "-" + ACCOUNT.get("avatars") + ".png"));
                }
            }
            default -> { }
        }
    }

    private static boolean badPassword(StandInServer.Req r, String password) throws IOException {
        if (password != null && password.length() >= 6) return false;
        r.json(400, map("success", false, "message", "Пароль должен быть не короче 6 символов."));
        return true;
    }

    private static void playlistChange(StandInServer.Req r, List<String> playlist, String id) throws IOException {
        if (!signedIn(r)) return;
        if (playlist == null || video(id) == null) return;
        if (r.is("POST")) {
            if (!playlist.contains(id)) playlist.add(id);
        } else if (!r.is("DELETE")) {
            allowed(r, "POST");
            return;
        } else if (!playlist.remove(id)) {
            r.json(404, map("detail", "Этого видео нет в плейлисте."));
            return;
        }
        r.json(200, map("success", true, "videos", playlist));
    }

    /** A page (three a page, ?page=N from 1) of videos in the paged-resource shape. */
    private static void page(StandInServer.Req r, List<Video> videos, String path) throws IOException {
        int page = r.p("page") != null && r.p("page").matches("\\d+") ? Math.max(1, Integer.parseInt(r.p("page"))) : 1, per = 3;
        List<Object> results = new ArrayList<>();
        for (int i = (page - 1) * per; i < Math.min(videos.size(), page * per); i++) {
            Video v = videos.get(i);
            results.add(map("id", v.id, "title", v.title, "description", v.title + ".",
                    "thumbnail_url", Media.BASE + "/img/video-" + v.id + ".png", "video_url", "https://renritec.ru/video/" + v.id + "/",
                    "duration", v.sec, "is_livestream", v.kind.equals("live"), "is_adult", v.kind.equals("adult"),
                    "author", map("id", 777, "name", "Зал Талия", "url", "https://renritec.ru/channel/777/"),
                    "pg_rating", map("age", v.kind.equals("adult") ? 18 : 0, "logo", Media.BASE + "/img/age.png")));
        }
        boolean next = page * per < videos.size();
        r.json(200, map("has_next", next, "next", next ? "https://renritec.ru/api/" + path + "?page=" + (page + 1) : null,
                "page", page, "per_page", per, "results", results));
    }
}

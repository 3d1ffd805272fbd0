/*
 * Stand-in for the app's backend server, which can't be had here: the web pages the app opens
 * (sign-in, account and device settings, schedule pages, goal/race pages, add/edit workout, blog,
 * Fitbit sign-in) and the images. Forms POST back to the same URL (a GET with save=1 works too).
 * The pages talk to the app through its JS bridge "App" (loginFromWebview, closeWebView, ...);
 * the sign-in answer also carries the token in plain text so that a plain HTTP client can read it.
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Map;

import javax.imageio.ImageIO;

import static stubserver.StubServer.Env;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.Res;

class WebPages {

    private final StubServer server;
    private final State s;

    WebPages(StubServer server) {
        this.server = server;
        this.s = server.state;
    }

    void register() {
        server.on("GET", "mobileLogin.php", Env.NONE, this::login);
        server.on("POST", "mobileLogin.php", Env.NONE, this::login);
        server.on("GET", "mobileWeb.php", Env.NONE, this::web);
        server.on("POST", "mobileWeb.php", Env.NONE, this::web);
        server.on("GET", "fitbitLogin.php", Env.NONE, this::fitbit);
        server.on("GET", "blog", Env.NONE, this::blog);
        server.on("GET", "images/**", Env.NONE, this::image);
    }

    // ---- page helpers ----

    static String esc(String v) {
        if (v == null) {
            return "";
        }
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Res page(String title, String body, String script) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title>"
                + "<script>function saveWebView(){var f=document.getElementById('f');if(f){f.submit();}}"
                + "function app(n){if(window.App&&App[n]){App[n]();}}</script></head>\n<body><h1>" + esc(title) + "</h1>\n"
                + body + "\n" + (script == null ? "" : "<script>" + script + "</script>\n") + "</body></html>\n";
        return Res.html(html);
    }

    private static Res error(int status, String title, String message) {
        Res r = page(title, "<p class=\"error\">" + esc(message) + "</p>", null);
        r.status = status;
        return r;
    }

    /** The page after a save: says what was done and hands back to the app. */
    private static Res saved(String title, String message, String extraScript) {
        return page(title, "<p id=\"result\" class=\"saved\">" + esc(message) + "</p>",
                (extraScript == null ? "" : extraScript) + "app('closeWebView');");
    }

    private static String form(Req r, String fields) {
        StringBuilder action = new StringBuilder(r.path);
        String sep = "?";
        for (Map.Entry<String, String> q : r.query.entrySet()) {
            if (q.getKey().equals("save") || q.getKey().equals("rnd")) {
                continue;
            }
            action.append(sep).append(q.getKey()).append('=').append(enc(q.getValue()));
            sep = "&";
        }
        return "<form id=\"f\" method=\"post\" action=\"/" + esc(action.toString()) + "\">\n" + fields
                + "<input type=\"hidden\" name=\"submitted\" value=\"1\">\n<button type=\"submit\">Save</button>\n</form>";
    }

    private static String enc(String v) {
        try {
            return java.net.URLEncoder.encode(v, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return v;
        }
    }

    private static String input(String label, String name, String value) {
        return "<label>" + esc(label) + " <input name=\"" + name + "\" value=\"" + esc(value) + "\"></label><br>\n";
    }

    private static String check(String label, String name, boolean on) {
        return "<label><input type=\"checkbox\" name=\"" + name + "\" value=\"1\"" + (on ? " checked" : "") + "> " + esc(label) + "</label><br>\n";
    }

    private static String select(String label, String name, String value, String... options) {
        StringBuilder b = new StringBuilder("<label>" + esc(label) + " <select name=\"" + name + "\">");
        for (int i = 0; i + 1 < options.length; i += 2) {
            b.append("<option value=\"").append(esc(options[i])).append('"').append(options[i].equals(value) ? " selected" : "")
                    .append('>').append(esc(options[i + 1])).append("</option>");
        }
        return b.append("</select></label><br>\n").toString();
    }

    /** A text field: kept as it was when the request does not name it. */
    private static String text(Req r, String name, String current) {
        return r.has(name) ? r.p(name).trim() : current;
    }

    /**
     * A checkbox: a browser form (which carries "submitted") leaves unticked boxes out, so their
     * absence means off; a plain client changes only the flags it names.
     */
    private static boolean flag(Req r, String name, boolean current) {
        if (r.has(name)) {
            return "1".equals(r.p(name)) || "on".equals(r.p(name)) || "true".equals(r.p(name));
        }
        return r.has("submitted") ? false : current;
    }

    private static boolean submitted(Req r) {
        return "POST".equals(r.method) || "1".equals(r.query.get("save"));
    }

    /** "h:mm:ss", "mm:ss" or plain seconds. */
    static int seconds(String v) {
        if (v == null || v.trim().isEmpty()) {
            return 0;
        }
        int total = 0;
        for (String part : v.trim().split(":")) {
            total = total * 60 + (int) TrainingRoutes.num(part);
        }
        return total;
    }

    private static String date(String v) {
        try {
            return LocalDate.parse(v.trim()).format(State.DAY);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- sign-in ----

    private Object login(Req r) {
        String custom = r.query.get("rwCustomToken");
        if (custom != null && s.tokens.containsKey(custom)) {
            return loggedIn(custom);
        }
        String message = "";
        if (submitted(r) && r.has("email")) {
            State.User u = s.userByEmail(r.p("email"));
            if (u != null && u.password.equals(r.p("password"))) {
                String token = State.newToken();
                s.tokens.put(token, u.uid);
                return loggedIn(token);
            }
            message = "<p id=\"error\" class=\"error\">The e-mail address or password is wrong.</p>\n";
        }
        String body = message + "<form id=\"f\" method=\"post\" action=\"/mobileLogin.php?device=android\">\n"
                + "<label>E-mail <input type=\"email\" name=\"email\" value=\"" + esc(r.p("email")) + "\"></label><br>\n"
                + "<label>Password <input type=\"password\" name=\"password\"></label><br>\n"
                + "<button type=\"submit\">Sign in</button>\n</form>";
        return page("Sign in", body, null);
    }

    private Res loggedIn(String token) {
        Res res = page("Signed in", "<p>You are signed in.</p>\n<p>Token: <span id=\"token\">" + token + "</span></p>",
                "App.loginFromWebview('" + token + "');");
        res.headers.put("Set-Cookie", "sid=" + token + "; Path=/");
        return res;
    }

    // ---- mobileWeb.php ----

    private Object web(Req r) {
        State.User u = s.user(r.p("uid"));
        if (u == null) {
            return error(404, "Not found", "Unknown athlete.");
        }
        String page = r.p("page");
        switch (page) {
            case "accountSettings": return accountSettings(r, u);
            case "syncDevice": return syncDevice(r, u);
            case "scheduleHistory": return scheduleHistory(r, u);
            case "fullSchedule": return fullSchedule(u);
            case "recalculateSchedule": return recalculate(r, u);
            case "restartSchedule": return restart(r, u);
            case "addInactivity": return inactivity(r, u);
            case "addGoal": return goal(r, u, null);
            case "editGoal": {
                State.Race g = s.race(r.p("goalId"));
                if (g == null || !g.uid.equals(u.uid)) {
                    return error(404, "Not found", "No such goal.");
                }
                return goal(r, u, g);
            }
            case "addRace": return race(r, u, null);
            case "editRace": {
                State.Race x = findRace(r.p("raceId"), u);
                if (x == null) {
                    return error(404, "Not found", "No such race.");
                }
                return race(r, u, x);
            }
            case "addEditWorkout": return workout(r, u);
            case "milestones": return milestones(u);
            default: return error(404, "Not found", "Unknown page " + page + ".");
        }
    }

    private Res accountSettings(Req r, State.User u) {
        if (submitted(r)) {
            String email = text(r, "Email", u.email).trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return error(400, "Account settings", "Please enter a valid e-mail address.");
            }
            State.User other = s.userByEmail(email);
            if (other != null && other != u) {
                return error(400, "Account settings", "That e-mail address is already in use.");
            }
            u.email = email;
            if (!r.p("password").isEmpty()) {
                u.password = r.p("password");
            }
            u.first = text(r, "First", u.first);
            u.last = text(r, "Last", u.last);
            u.city = text(r, "City", u.city);
            u.state = text(r, "State", u.state);
            u.country = text(r, "Country", u.country);
            u.gender = text(r, "Gender", u.gender);
            u.dob = text(r, "DOB", u.dob);
            if (r.p("displayUnits").matches("Miles|Kilometers")) {
                u.displayUnits = r.p("displayUnits");
            }
            if (r.p("athleteType").matches("Runner|Walker|Cyclist|Swimmer|Other")) {
                u.athleteType = r.p("athleteType");
            }
            if (r.p("showprofile").matches("Public|Private")) {
                u.showprofile = r.p("showprofile");
            }
            u.emailNotifications = flag(r, "emailNotifications", u.emailNotifications);
            u.pushNotifications = flag(r, "pushNotifications", u.pushNotifications);
            return saved("Account settings", "Your account settings were saved.", null);
        }
        String fields = input("First name", "First", u.first) + input("Last name", "Last", u.last) + input("E-mail", "Email", u.email)
                + input("New password", "password", "") + input("City", "City", u.city) + input("State", "State", u.state)
                + input("Country", "Country", u.country) + select("Gender", "Gender", u.gender, "F", "Female", "M", "Male", "", "Not given")
                + input("Date of birth", "DOB", u.dob)
                + select("Units", "displayUnits", u.displayUnits, "Miles", "Miles", "Kilometers", "Kilometers")
                + select("I am a", "athleteType", u.athleteType, "Runner", "Runner", "Walker", "Walker", "Cyclist", "Cyclist", "Swimmer", "Swimmer", "Other", "Other")
                + select("Profile", "showprofile", u.showprofile, "Public", "Public", "Private", "Private")
                + check("E-mail notifications", "emailNotifications", u.emailNotifications)
                + check("Push notifications", "pushNotifications", u.pushNotifications);
        return page("Account settings", form(r, fields), null);
    }

    private Res syncDevice(Req r, State.User u) {
        if (submitted(r)) {
            boolean fitOn = flag(r, "googleFit", u.googleFit);
            boolean stepOn = flag(r, "stepCounter", u.stepCounter);
            String script = "";
            if (fitOn && !u.googleFit) {
                script += "app('onGoogleFitSyncEnabled');";
            }
            if (stepOn != u.stepCounter) {
                script += "app('onSyncStepCounter');";
            }
            u.googleFit = fitOn;
            u.stepCounter = stepOn;
            if ("1".equals(r.p("fitbitOff"))) {
                u.fitbit = false;
            }
            return saved("Sync a device", "Google Fit " + (fitOn ? "on" : "off") + ", step counter " + (stepOn ? "on" : "off")
                    + ", Fitbit " + (u.fitbit ? "connected" : "not connected") + ".", script);
        }
        String fields = check("Sync steps from Google Fit", "googleFit", u.googleFit)
                + check("Count steps with this phone", "stepCounter", u.stepCounter)
                + (u.fitbit ? check("Disconnect Fitbit", "fitbitOff", false) : "");
        String body = "<p>Fitbit: " + (u.fitbit ? "connected" : "not connected")
                + " <a href=\"#\" onclick=\"app('launchFitbitAuth');return false;\">Connect Fitbit</a></p>\n" + form(r, fields);
        return page("Sync a device", body, null);
    }

    private Res scheduleHistory(Req r, State.User u) {
        if (submitted(r)) {
            int days = (int) TrainingRoutes.num(r.p("runDaysPerWeek"));
            if (days < 2 || days > 7) {
                return error(400, "Schedule history", "Pick 2 to 7 training days a week.");
            }
            u.runDaysPerWeek = days;
            s.buildPlan(u, s.today);
            return saved("Schedule history", "Your preferences were saved and your schedule was updated.", null);
        }
        StringBuilder b = new StringBuilder("<table id=\"history\"><tr><th>Date</th><th>Workout</th><th>Done</th></tr>\n");
        String today = s.today.format(State.DAY);
        for (State.PlanItem p : s.plan) {
            if (!p.uid.equals(u.uid) || p.date.compareTo(today) >= 0) {
                continue;
            }
            boolean done = !s.logs(u.uid, p.date, p.date).isEmpty();
            b.append("<tr><td>").append(p.date).append("</td><td>").append(esc(p.name)).append("</td><td>")
                    .append(done ? "yes" : "no").append("</td></tr>\n");
        }
        b.append("</table>\n");
        String fields = select("Training days a week", "runDaysPerWeek", String.valueOf(u.runDaysPerWeek),
                "2", "2", "3", "3", "4", "4", "5", "5", "6", "6", "7", "7");
        return page("Schedule history", b + form(r, fields), null);
    }

    private Res fullSchedule(State.User u) {
        StringBuilder b = new StringBuilder("<table id=\"schedule\"><tr><th>Date</th><th>Workout</th><th>Assignment</th></tr>\n");
        String today = s.today.format(State.DAY);
        java.util.List<State.PlanItem> items = new java.util.ArrayList<>();
        for (State.PlanItem p : s.plan) {
            if (p.uid.equals(u.uid) && p.date.compareTo(today) >= 0) {
                items.add(p);
            }
        }
        items.sort((a, c) -> a.date.compareTo(c.date));
        for (State.PlanItem p : items) {
            b.append("<tr><td>").append(p.date).append("</td><td>").append(esc(p.name)).append("</td><td>")
                    .append(esc(p.assignment)).append("</td></tr>\n");
        }
        return page("Full schedule", b.append("</table>").toString(), null);
    }

    /** The milestones the user has reached, with their dates, and the ones still ahead. */
    private Res milestones(State.User u) {
        StringBuilder b = new StringBuilder("<table id=\"milestones\"><tr><th>Milestone</th><th>Reached</th></tr>\n");
        java.util.List<State.Milestone> mine = new java.util.ArrayList<>();
        for (State.Milestone m : s.milestones) {
            if (m.uid.equals(u.uid)) {
                mine.add(m);
            }
        }
        mine.sort((a, c) -> Double.compare(a.miles, c.miles));
        java.util.Set<Double> reached = new java.util.HashSet<>();
        for (State.Milestone m : mine) {
            reached.add(m.miles);
            b.append("<tr><td><img src=\"/").append(TrainingRoutes.milestoneImage(m.miles)).append("\" alt=\"\"> ")
                    .append(State.fmtMiles(m.miles)).append(" miles</td><td>").append(m.date.substring(0, 10)).append("</td></tr>\n");
        }
        double total = s.totals(u.uid, null, null).allMiles();
        for (double miles : State.MILESTONE_MILES) {
            if (reached.contains(miles)) {
                continue;
            }
            b.append("<tr class=\"ahead\"><td>").append(State.fmtMiles(miles)).append(" miles</td><td>")
                    .append(State.fmtMiles(Math.max(0, miles - total))).append(" miles to go</td></tr>\n");
        }
        return page("Milestones", b.append("</table>").toString(), null);
    }

    private Res recalculate(Req r, State.User u) {
        State.Messages m = s.messages(u.uid);
        String vo2id = r.p("vo2id");
        boolean offered = !vo2id.isEmpty() && vo2id.equals(m.fitnessVo2Id) || (vo2id.isEmpty() && m.fitnessShow);
        if (submitted(r)) {
            double vo2;
            if (offered && !r.has("distance")) {
                vo2 = m.fitnessVo2;
            } else {
                vo2 = State.vo2Estimate(TrainingRoutes.num(r.p("distance")), seconds(r.p("time")));
                if (vo2 <= 0) {
                    return error(400, "Recalculate schedule", "Enter a distance in miles and a time.");
                }
            }
            u.vo2 = vo2;
            m.fitnessShow = false;
            m.recalcShow = false;
            s.buildPlan(u, s.today);
            return saved("Recalculate schedule", "Your fitness level is now " + vo2 + " and your paces were updated.", null);
        }
        String body = "<p>Current fitness level: " + u.vo2 + "</p>\n";
        if (offered) {
            body += "<p>Proposed fitness level: " + m.fitnessVo2 + "</p>\n" + form(r, "");
        } else {
            body += form(r, input("Recent race distance (miles)", "distance", "") + input("Time (h:mm:ss)", "time", ""));
        }
        return page("Recalculate schedule", body, null);
    }

    private Res restart(Req r, State.User u) {
        if (submitted(r)) {
            String start = date(r.p("start"));
            if (start == null) {
                return error(400, "Restart schedule", "Enter a start date (yyyy-MM-dd).");
            }
            if (r.has("runDaysPerWeek")) {
                u.runDaysPerWeek = Math.max(2, Math.min(7, (int) TrainingRoutes.num(r.p("runDaysPerWeek"))));
            }
            s.inactivity.removeIf(i -> i.uid.equals(u.uid) && i.end.compareTo(start) >= 0);
            u.hasPlan = true;
            s.buildPlan(u, LocalDate.parse(start));
            return saved("Restart schedule", "Your schedule restarts on " + start + ".", null);
        }
        String fields = input("Start on", "start", s.today.format(State.DAY))
                + select("Training days a week", "runDaysPerWeek", String.valueOf(u.runDaysPerWeek), "2", "2", "3", "3", "4", "4", "5", "5", "6", "6", "7", "7");
        return page("Restart schedule", form(r, fields), null);
    }

    private Res inactivity(Req r, State.User u) {
        if (submitted(r)) {
            String start = date(r.p("start"));
            String end = date(r.p("end"));
            if (start == null || end == null || end.compareTo(start) < 0) {
                return error(400, "Add inactivity", "Enter a start and an end date (yyyy-MM-dd).");
            }
            State.Inactivity i = new State.Inactivity();
            i.uid = u.uid;
            i.start = start;
            i.end = end;
            i.reason = r.p("reason");
            s.inactivity.add(i);
            s.plan.removeIf(p -> p.uid.equals(u.uid) && p.date.compareTo(start) >= 0 && p.date.compareTo(end) <= 0);
            return saved("Add inactivity", "No workouts are planned from " + start + " to " + end + ".", null);
        }
        String fields = input("From", "start", s.today.format(State.DAY)) + input("To", "end", s.today.plusDays(6).format(State.DAY))
                + select("Reason", "reason", "", "injury", "Injury", "illness", "Illness", "travel", "Travel", "other", "Other");
        return page("Add inactivity", form(r, fields), null);
    }

    private static final String[] DISTANCES = {"3.1", "5K", "6.2", "10K", "13.1", "Half marathon", "26.2", "Marathon", "0", "Other"};

    private static double distance(Req r) {
        double d = TrainingRoutes.num(r.p("distance"));
        return d > 0 ? d : TrainingRoutes.num(r.p("otherDistance"));
    }

    private String distanceOption(double miles) {
        for (int i = 0; i < DISTANCES.length; i += 2) {
            if (Math.abs(TrainingRoutes.num(DISTANCES[i]) - miles) < 0.05) {
                return DISTANCES[i];
            }
        }
        return "0";
    }

    private String raceFields(State.Race x, boolean withResult) {
        String opt = x == null ? "13.1" : distanceOption(x.distance);
        return input("Race name", "name", x == null ? "" : x.name)
                + input("Date", "date", x == null ? s.today.plusWeeks(12).format(State.DAY) : x.date)
                + select("Distance", "distance", opt, DISTANCES)
                + input("Other distance (miles)", "otherDistance", x != null && "0".equals(opt) ? State.fmtMiles(x.distance) : "")
                + (withResult ? input("Finish time (h:mm:ss)", "time", x == null || x.timeSecs == 0 ? "" : State.fmtTime(x.timeSecs))
                              : input("Target time (h:mm:ss)", "target", x == null || x.targetSecs == 0 ? "" : State.fmtTime(x.targetSecs)));
    }

    private Res goal(Req r, State.User u, State.Race g) {
        String title = g == null ? "Add a goal" : "Edit goal";
        if (submitted(r)) {
            if (g != null && "1".equals(r.p("delete"))) {
                s.races.remove(g);
                u.goalRaceId = "";
                s.buildPlan(u, s.today);
                return saved(title, "Your goal was removed.", null);
            }
            String d = date(r.p("date"));
            double miles = distance(r);
            if (r.p("name").trim().isEmpty() || d == null || miles <= 0) {
                return error(400, title, "Enter a name, a date (yyyy-MM-dd) and a distance.");
            }
            if (d.compareTo(s.today.format(State.DAY)) <= 0) {
                return error(400, title, "A goal race must be in the future.");
            }
            State.Race x = g;
            if (x == null) {
                x = new State.Race();
                x.id = s.newId();
                x.uid = u.uid;
                s.races.add(x);
            }
            x.name = r.p("name").trim();
            x.date = d;
            x.distance = miles;
            x.targetSecs = seconds(r.p("target"));
            s.setGoal(u, x);
            return saved(title, "Your goal is " + x.name + " on " + x.date + ". Your schedule was updated.", null);
        }
        String fields = raceFields(g, false) + (g == null ? "" : check("Remove this goal", "delete", false));
        return page(title, form(r, fields), null);
    }

    /** The id the app passes may be a race id, a race plan item id or a race result log id. */
    private State.Race findRace(String id, State.User u) {
        State.Race x = s.race(id);
        if (x == null) {
            State.PlanItem p = s.planItem(id);
            if (p != null && !p.raceId.isEmpty()) {
                x = s.race(p.raceId);
            }
        }
        if (x == null) {
            State.Log l = s.log(id);
            if (l != null && !l.raceId.isEmpty()) {
                x = s.race(l.raceId);
            }
            if (l != null && x == null && "52".equals(l.woid) && l.uid.equals(u.uid)) {
                x = new State.Race();
                x.id = s.newId();
                x.uid = u.uid;
                x.kind = "past";
                x.name = "Race";
                x.date = l.date;
                s.races.add(x);
                s.linkRaceResult(x, l);
            }
        }
        return x != null && x.uid.equals(u.uid) ? x : null;
    }

    private Res race(Req r, State.User u, State.Race x) {
        String title = x == null ? "Add a race" : "Edit race";
        if (submitted(r)) {
            if (x != null && "1".equals(r.p("delete"))) {
                s.races.remove(x);
                if ("goal".equals(x.kind)) {
                    u.goalRaceId = "";
                    s.buildPlan(u, s.today);
                }
                return saved(title, "The race was removed.", null);
            }
            String d = date(r.p("date"));
            double miles = distance(r);
            if (r.p("name").trim().isEmpty() || d == null || miles <= 0) {
                return error(400, title, "Enter a name, a date (yyyy-MM-dd) and a distance.");
            }
            boolean isNew = x == null;
            if (isNew) {
                x = new State.Race();
                x.id = s.newId();
                x.uid = u.uid;
                x.kind = "future";
                s.races.add(x);
            }
            x.name = r.p("name").trim();
            x.date = d;
            x.distance = miles;
            int secs = seconds(r.p("time"));
            boolean past = d.compareTo(s.today.format(State.DAY)) <= 0;
            if (past && secs > 0) {
                State.Log l = x.logID.isEmpty() ? null : s.log(x.logID);
                if (l == null) {
                    l = s.addLog(u.uid, d, "52", miles, secs, 3, "", "", "", "web");
                } else {
                    l.date = d;
                    l.miles = miles;
                    l.time = secs;
                    s.afterLog(u.uid, l);
                }
                boolean wasGoal = "goal".equals(x.kind);
                s.linkRaceResult(x, l);
                if (wasGoal) {
                    u.goalRaceId = "";
                }
            } else if (past) {
                if (!"goal".equals(x.kind)) {
                    x.kind = "past";
                }
            } else if (!"goal".equals(x.kind)) {
                x.kind = "future";
            }
            if ("goal".equals(x.kind)) {
                s.buildPlan(u, s.today);
            }
            return saved(title, x.name + " on " + x.date + " was saved.", null);
        }
        String fields = raceFields(x, true) + (x == null ? "" : check("Remove this race", "delete", false));
        return page(title, form(r, fields), null);
    }

    private Res workout(Req r, State.User u) {
        State.Log l = r.p("workoutId").isEmpty() ? null : s.log(r.p("workoutId"));
        if (l != null && !l.uid.equals(u.uid)) {
            l = null;
        }
        boolean edit = "edit".equals(r.p("status"));
        if (edit && l == null) {
            return error(404, "Edit workout", "This workout no longer exists.");
        }
        String title = edit ? "Edit workout" : "Add a workout";
        if (submitted(r)) {
            if (l != null && "1".equals(r.p("delete"))) {
                s.deleteLog(l);
                return saved(title, "The workout was deleted.", null);
            }
            String d = date(text(r, "logDate", l != null ? l.date : r.p("date").isEmpty() ? s.today.format(State.DAY) : r.p("date")));
            String woid = text(r, "woid", l != null ? l.woid : activity(r.p("activity")));
            double miles = r.has("miles") ? TrainingRoutes.num(r.p("miles")) : l != null ? l.miles : 0;
            int secs = r.has("time") ? seconds(r.p("time")) : l != null ? (int) Math.round(l.time) : 0;
            if (d == null || !s.workoutTypes.containsKey(woid) || (miles <= 0 && secs <= 0)) {
                return error(400, title, "Enter a date (yyyy-MM-dd), a workout type and a distance or a time.");
            }
            double rating = Math.max(0, Math.min(5, r.has("rating") ? TrainingRoutes.num(r.p("rating")) : l != null ? l.rating : 3));
            if (l == null) {
                l = s.addLog(u.uid, d, woid, miles, secs, rating, r.p("notes"), "", "", "web");
            } else {
                l.date = d;
                l.woid = woid;
                l.miles = miles;
                l.time = secs;
                l.rating = rating;
                l.notes = text(r, "notes", l.notes);
                l.privateNotes = text(r, "privateNotes", l.privateNotes);
                s.afterLog(u.uid, l);
            }
            return saved(title, "Workout " + l.logID + " on " + l.date + " was saved.", null);
        }
        String woid = l != null ? l.woid : activity(r.p("activity"));
        String[] types = new String[s.workoutTypes.size() * 2];
        int i = 0;
        for (Map.Entry<String, State.WorkoutType> t : s.workoutTypes.entrySet()) {
            types[i++] = t.getKey();
            types[i++] = t.getValue().name;
        }
        String fields = input("Date", "logDate", l != null ? l.date : (r.p("date").isEmpty() ? s.today.format(State.DAY) : r.p("date")))
                + select("Workout", "woid", woid, types)
                + input("Distance (miles)", "miles", l == null ? "" : State.fmtMiles(l.miles))
                + input("Time (h:mm:ss)", "time", l == null ? "" : State.fmtTime(l.time))
                + select("Rating", "rating", l == null ? "3" : String.valueOf((int) l.rating), "1", "1", "2", "2", "3", "3", "4", "4", "5", "5")
                + input("Notes", "notes", l == null ? "" : l.notes)
                + input("Private notes", "privateNotes", l == null ? "" : l.privateNotes)
                + (l == null ? "" : check("Delete this workout", "delete", false));
        return page(title, form(r, fields), null);
    }

    /** The activity the app names (a type code, a type name, its log button's word or "default") as a type code. */
    private String activity(String activity) {
        if (s.workoutTypes.containsKey(activity)) {
            return activity;
        }
        String category = "cycle".equals(activity) ? "bike" : activity;
        for (Map.Entry<String, State.WorkoutType> t : s.workoutTypes.entrySet()) {
            if (t.getValue().name.equalsIgnoreCase(activity) || t.getValue().category.equalsIgnoreCase(category)) {
                return t.getKey();
            }
        }
        return "41";
    }

    // ---- other pages ----

    private Object fitbit(Req r) {
        String uid = s.tokens.get(r.p("token"));
        if (uid == null) {
            return error(401, "Fitbit", "Please sign in to the app first.");
        }
        s.user(uid).fitbit = true;
        String scheme = r.p("returnScheme");
        if (scheme.isEmpty()) {
            return page("Fitbit", "<p>Your Fitbit account is connected.</p>", null);
        }
        Res res = page("Fitbit", "<p>Your Fitbit account is connected. <a href=\"" + esc(scheme) + "://launch\">Back to the app</a></p>", null);
        res.status = 302;
        res.headers.put("Location", scheme + "://launch");
        return res;
    }

    private Object blog(Req r) {
        StringBuilder b = new StringBuilder();
        java.util.List<State.BlogPost> posts = new java.util.ArrayList<>(s.blog);
        posts.sort((a, c) -> Integer.compare(c.dayOffset, a.dayOffset));
        for (State.BlogPost p : posts) {
            b.append("<article><h2>").append(esc(p.title)).append("</h2><p class=\"date\">").append(s.day(p.dayOffset))
                    .append("</p><p>").append(esc(p.body)).append("</p></article>\n");
        }
        return page("Blog", b.toString(), null);
    }

    /** An uploaded photo as sent, else a small PNG whose colour comes from the path. */
    private Object image(Req r) throws Exception {
        String path = "images/" + StubServer.decode(r.arg(0));
        Res res = new Res();
        byte[] uploaded = s.uploads.get(path);
        if (uploaded != null) {
            res.type = path.endsWith(".png") ? "image/png" : "image/jpeg";
            res.body = uploaded;
            return res;
        }
        if (path.startsWith("images/uploads/")) {
            return error(404, "Not found", "No such image.");
        }
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(path.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                img.setRGB(x, y, (x + y) % 8 == 0 ? Color.WHITE.getRGB() : c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        res.type = "image/png";
        res.body = out.toByteArray();
        return res;
    }
}

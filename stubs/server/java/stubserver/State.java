/*
 * Stand-in for the app's backend server, which can't be had here: the server's state.
 * It is loaded from stubs/server/data.json (dates there are day offsets from the day the server
 * starts), kept in memory, and changed by the routes. Every answer is computed from it.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class State {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final double[] MILESTONE_MILES = {10, 25, 50, 100, 250, 500, 1000, 2500};

    // ---- data model (field names are those of data.json) ----

    public static class Company {
        public String id;
        public String name;
        public String image;
        public String challengeName;
        public String eventCode;
        public String emailDomains = "";
        public int goalDist;
        public int eventStartOffset;
        public int eventEndOffset;
        public transient String eventStart;
        public transient String eventEnd;
    }

    public static class Group {
        public String id;
        public String name;
        public String image;
        public String subcompanyId;
    }

    public static class Subscription {
        public String name;
        public String expiresOn;
        public int expiresInDays;
    }

    public static class User {
        public String uid;
        public String email;
        public String password;
        public String first;
        public String last;
        public String city;
        public String state;
        public String country;
        public String gender;
        public String dob;
        public String athleteType = "Runner";
        public String displayUnits = "Miles";
        public String showprofile = "Public";
        public String image;
        public String officeId;
        public String execId;
        public String subcompanyId;
        public String teamId;
        public String signupDate;
        public String goalRaceId = "";
        public int signupDaysAgo;
        public int runDaysPerWeek = 4;
        public double vo2;
        public boolean googleFit;
        public boolean stepCounter;
        public boolean fitbit;
        public boolean emailNotifications = true;
        public boolean pushNotifications = true;
        public Subscription subscription;
        public boolean hasPlan;
    }

    public static class WorkoutType {
        public String name;
        public String category;
        public String verb;
    }

    public static class PlanItem {
        public String id;
        public String uid;
        public String date;
        public String woType;
        public String name;
        public String detail;
        public String warmUp;
        public String assignment;
        public String coolDown;
        public String raceId = "";
        public String video = "";
        public double loMiles;
        public double hiMiles;
        public int loTime;
        public int hiTime;
        public int dayOffset;
    }

    public static class Log {
        public String logID;
        public String uid;
        public String date;
        public String woid;
        public String notes = "";
        public String privateNotes = "";
        public String source = "web";
        public String logGps = "";
        public String logInt = "";
        public String raceId = "";
        public String imageId = "";
        public String imagePath = "";
        public double miles;
        public double time;
        public double rating;
        public int dayOffset;
        public List<double[]> path;
    }

    public static class Race {
        public String id;
        public String uid;
        public String kind;
        public String name;
        public String date;
        public String logID = "";
        public double distance;
        public int timeSecs;
        public int targetSecs;
        public int dayOffset;
    }

    public static class Milestone {
        public String id;
        public String uid;
        public String date;
        public double miles;
        public int dayOffset;
    }

    public static class Follow {
        public String id;
        public String from;
        public String to;
        public String state;
        public String date;
        public int dayOffset;
    }

    public static class Removal {
        public String from;
        public String to;
        public long at;
    }

    public static class Note {
        public String id;
        public String recipient;
        public String sender;
        public String type;
        public String title;
        public String message;
        public String recordID = "";
        public long date;
        public int viewed;
        public int isDeleted;
        public int dayOffset;
    }

    public static class Hi5 {
        public String liker;
        public String athleteid;
        public String type;
        public String typeID;
        public long at;
    }

    public static class Participant {
        public String id;
        public String uid;
        public String status;
        public long joined;
    }

    public static class Challenge {
        public String id;
        public String owner;
        public String name;
        public String typeID;
        public String goalTypeID;
        public String distanceUnit = "miles";
        public String status = "active";
        public String start;
        public String end;
        public String image;
        public long created;
        public double amount;
        public int startOffset;
        public int endOffset;
        public boolean openInvite;
        public boolean endNoticed;
        public List<String> allowedTypes = new ArrayList<>();
        public List<Participant> participants = new ArrayList<>();
    }

    public static class GenericMessage {
        public long messageID;
        public String coach;
        public String message;
        public String buttonDestination = "close";
        public String buttonLabel = "OK";
        public String contactCoachText = "";
        public boolean acknowledged;
    }

    public static class Messages {
        public boolean fitnessShow;
        public boolean recalcShow;
        public boolean milestoneShow;
        public String fitnessVo2Id = "";
        public String fitnessLogID = "";
        public String recalcVo2Id = "";
        public String milestoneId = "";
        public String goalAckRaceId = "";
        public double fitnessVo2;
        public double fitnessLastVo2;
        public String recalcMessage = "";
        public List<GenericMessage> generic = new ArrayList<>();
    }

    public static class Inactivity {
        public String uid;
        public String start;
        public String end;
        public String reason;
    }

    public static class StepSample {
        public String uid;
        public long steps;
        public long when;
        public long sensorTime;
    }

    public static class Device {
        public String uid;
        public String deviceToken;
        public String packageName;
    }

    public static class EmailInvite {
        public String uid;
        public String email;
        public String challengeID;
        public long at;
    }

    public static class Deletion {
        public long logID;
        public long at;
    }

    public static class BlogPost {
        public String title;
        public String body;
        public int dayOffset;
    }

    public Company company;
    public List<Group> subcompanies = new ArrayList<>();
    public List<Group> offices = new ArrayList<>();
    public List<Group> execs = new ArrayList<>();
    public List<Group> teams = new ArrayList<>();
    public Map<String, String> coach = new HashMap<>();
    public int trialDays = 30;
    public List<User> users = new ArrayList<>();
    public Map<String, WorkoutType> workoutTypes = new LinkedHashMap<>();
    public List<PlanItem> planTemplate = new ArrayList<>();
    public List<PlanItem> plan = new ArrayList<>();
    public List<Log> logs = new ArrayList<>();
    public List<Race> races = new ArrayList<>();
    public List<Milestone> milestones = new ArrayList<>();
    public List<Follow> follows = new ArrayList<>();
    public List<Removal> removals = new ArrayList<>();
    public List<Note> notifications = new ArrayList<>();
    public List<Hi5> hi5s = new ArrayList<>();
    public JsonArray challengeTypes = new JsonArray();
    public List<Challenge> challenges = new ArrayList<>();
    public Map<String, Messages> messages = new HashMap<>();
    public List<Inactivity> inactivity = new ArrayList<>();
    public List<StepSample> stepSamples = new ArrayList<>();
    public Map<String, Map<String, Long>> fitSteps = new HashMap<>();
    public List<Device> devices = new ArrayList<>();
    public List<EmailInvite> emailInvites = new ArrayList<>();
    public List<BlogPost> blog = new ArrayList<>();
    public JsonObject products = new JsonObject();
    public JsonObject runPlanProducts = new JsonObject();
    public List<Map<String, String>> usage = new ArrayList<>();
    public List<Deletion> deletions = new ArrayList<>();

    public transient Map<String, String> tokens = new HashMap<>();
    public transient Map<String, byte[]> uploads = new HashMap<>();
    public transient int nextId = 1000;
    public transient LocalDate today;

    // ---- loading ----

    static State load(String path) throws Exception {
        Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8);
        State s;
        try {
            s = new Gson().fromJson(reader, State.class);
        } finally {
            reader.close();
        }
        s.tokens = new HashMap<>();
        s.uploads = new HashMap<>();
        s.resolve();
        return s;
    }

    /** Turns the day offsets of the data file into dates counted from today and builds the plans. */
    void resolve() {
        today = LocalDate.now();
        company.eventStart = day(company.eventStartOffset);
        company.eventEnd = day(company.eventEndOffset);
        for (User u : users) {
            u.signupDate = day(-u.signupDaysAgo);
            if (u.subscription != null) {
                u.subscription.expiresOn = day(u.subscription.expiresInDays);
            }
            bump(u.uid);
        }
        for (Log l : logs) {
            l.date = day(l.dayOffset);
            bump(l.logID);
            if (l.path != null && l.logGps.isEmpty()) {
                l.logGps = gpsText(l.path, l.time);
            }
        }
        for (Race r : races) {
            r.date = day(r.dayOffset);
            bump(r.id);
        }
        for (Milestone m : milestones) {
            m.date = day(m.dayOffset) + " 08:30:00";
            bump(m.id);
        }
        for (Follow f : follows) {
            f.date = day(f.dayOffset);
            bump(f.id);
        }
        for (Note n : notifications) {
            n.date = epoch(today.plusDays(n.dayOffset)) + 9 * 3600;
            bump(n.id);
        }
        for (Challenge c : challenges) {
            c.start = day(c.startOffset);
            c.end = day(c.endOffset);
            c.created = epoch(today.plusDays(Math.min(c.startOffset - 3, -1)));
            bump(c.id);
            for (Participant p : c.participants) {
                bump(p.id);
                if (p.joined == 0 && "joined".equals(p.status)) {
                    p.joined = c.created + 3600;
                }
            }
        }
        for (Messages m : messages.values()) {
            for (GenericMessage g : m.generic) {
                bump(String.valueOf(g.messageID));
            }
        }
        for (User u : users) {
            if (u.hasPlan) {
                buildPlan(u, today.minusDays(21));
            }
        }
        // A seeded result is linked once the plans are built, as when it was logged: a goal raced on a past plan day turns past.
        for (Race r : races) {
            if (!r.logID.isEmpty()) {
                linkRaceResult(r, log(r.logID));
            }
        }
        for (Log l : logs) {
            l.rating = l.rating == 0 ? 3 : l.rating;
        }
    }

    void bump(String id) {
        try {
            nextId = Math.max(nextId, Integer.parseInt(id) + 1);
        } catch (NumberFormatException ignored) {
        }
    }

    String newId() {
        return String.valueOf(nextId++);
    }

    String day(int offset) {
        return today.plusDays(offset).format(DAY);
    }

    static long epoch(LocalDate d) {
        return d.atStartOfDay().toEpochSecond(ZoneOffset.UTC);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A GPS track as the app uploads it: timestamps in ms from the first fix. */
    static String gpsText(List<double[]> path, double seconds) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < path.size(); i++) {
            JsonObject p = new JsonObject();
            p.addProperty("timestamp", (long) (i * seconds * 1000 / Math.max(1, path.size() - 1)));
            p.addProperty("latitude", path.get(i)[0]);
            p.addProperty("longitude", path.get(i)[1]);
            p.addProperty("altitude", 20.0);
            p.addProperty("hzAccuracy", 5.0);
            p.addProperty("type", i == 0 ? "start" : i == path.size() - 1 ? "stop" : "");
            a.add(p);
        }
        return a.toString();
    }

    // ---- lookups ----

    User user(String uid) {
        for (User u : users) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    User userByEmail(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    Group group(List<Group> list, String id) {
        for (Group g : list) {
            if (g.id.equals(id)) {
                return g;
            }
        }
        return null;
    }

    Log log(String id) {
        for (Log l : logs) {
            if (l.logID.equals(id)) {
                return l;
            }
        }
        return null;
    }

    Race race(String id) {
        for (Race r : races) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    PlanItem planItem(String id) {
        for (PlanItem p : plan) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    Challenge challenge(String id) {
        for (Challenge c : challenges) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    Messages messages(String uid) {
        Messages m = messages.get(uid);
        if (m == null) {
            m = new Messages();
            messages.put(uid, m);
        }
        return m;
    }

    Race goalRace(String uid) {
        for (Race r : races) {
            if (r.uid.equals(uid) && "goal".equals(r.kind)) {
                return r;
            }
        }
        return null;
    }

    List<Race> races(String uid, String kind) {
        List<Race> out = new ArrayList<>();
        for (Race r : races) {
            if (r.uid.equals(uid) && kind.equals(r.kind)) {
                out.add(r);
            }
        }
        out.sort((a, b) -> "past".equals(kind) ? b.date.compareTo(a.date) : a.date.compareTo(b.date));
        return out;
    }

    List<Log> logs(String uid, String from, String to) {
        List<Log> out = new ArrayList<>();
        for (Log l : logs) {
            if (l.uid.equals(uid) && (from == null || l.date.compareTo(from) >= 0) && (to == null || l.date.compareTo(to) <= 0)) {
                out.add(l);
            }
        }
        out.sort((a, b) -> b.date.compareTo(a.date) != 0 ? b.date.compareTo(a.date) : Integer.compare(Integer.parseInt(b.logID), Integer.parseInt(a.logID)));
        return out;
    }

    PlanItem planFor(String uid, String date) {
        for (PlanItem p : plan) {
            if (p.uid.equals(uid) && p.date.equals(date)) {
                return p;
            }
        }
        return null;
    }

    String typeName(String woid) {
        WorkoutType t = workoutTypes.get(woid);
        return t == null ? "Workout" : t.name;
    }

    String category(String woid) {
        WorkoutType t = workoutTypes.get(woid);
        return t == null ? "run" : t.category;
    }

    String verb(String woid) {
        WorkoutType t = workoutTypes.get(woid);
        return t == null ? "moved" : t.verb;
    }

    Follow follow(String from, String to) {
        for (Follow f : follows) {
            if (f.from.equals(from) && f.to.equals(to)) {
                return f;
            }
        }
        return null;
    }

    /** The viewer's relation to the user, as the profile screen reads it. */
    String relation(String viewer, String uid) {
        if (viewer.equals(uid)) {
            return "notAllowed";
        }
        Follow f = follow(viewer, uid);
        return f == null ? "notfollowing" : f.state;
    }

    // ---- steps ----

    /** Daily steps of a user: Google Fit totals, or the step counter deltas where Fit has none. */
    Map<String, Long> dailySteps(String uid) {
        Map<String, Long> days = new HashMap<>();
        List<StepSample> mine = new ArrayList<>();
        for (StepSample s : stepSamples) {
            if (s.uid.equals(uid)) {
                mine.add(s);
            }
        }
        mine.sort((a, b) -> Long.compare(a.when, b.when));
        for (int i = 1; i < mine.size(); i++) {
            long delta = mine.get(i).steps - mine.get(i - 1).steps;
            if (delta < 0) {
                delta = mine.get(i).steps; // the counter restarts at boot
            }
            String d = LocalDateTime.ofEpochSecond(mine.get(i).when / 1000, 0, ZoneOffset.UTC).toLocalDate().format(DAY);
            days.put(d, days.getOrDefault(d, 0L) + delta);
        }
        Map<String, Long> fit = fitSteps.get(uid);
        if (fit != null) {
            days.putAll(fit);
        }
        return days;
    }

    // ---- aggregates ----

    public static class Totals {
        public double run;
        public double walk;
        public double bike;
        public double swim;
        public double steps;
        public double time;
        public int workouts;
        public int milestones;

        double miles() {
            return run + walk + bike + swim;
        }

        double allMiles() {
            return miles() + steps;
        }

        int points() {
            return (int) Math.round(10 * miles() + 5 * steps);
        }
    }

    Totals totals(String uid, String from, String to) {
        Totals t = new Totals();
        for (Log l : logs(uid, from, to)) {
            String c = category(l.woid);
            if ("walk".equals(c)) {
                t.walk += l.miles;
            } else if ("bike".equals(c)) {
                t.bike += l.miles;
            } else if ("swim".equals(c)) {
                t.swim += l.miles;
            } else {
                t.run += l.miles;
            }
            t.time += l.time;
            t.workouts++;
        }
        for (Map.Entry<String, Long> e : dailySteps(uid).entrySet()) {
            if ((from == null || e.getKey().compareTo(from) >= 0) && (to == null || e.getKey().compareTo(to) <= 0)) {
                t.steps += e.getValue() / 2000.0;
            }
        }
        for (Milestone m : milestones) {
            String d = m.date.substring(0, 10);
            if (m.uid.equals(uid) && (from == null || d.compareTo(from) >= 0) && (to == null || d.compareTo(to) <= 0)) {
                t.milestones++;
            }
        }
        return t;
    }

    Totals eventTotals(String uid) {
        return totals(uid, company.eventStart, company.eventEnd);
    }

    // ---- plan ----

    /** (Re)builds a user's plan from a day on, up to the goal race (or eight weeks), keeping older days. */
    void buildPlan(User u, LocalDate from) {
        String fromText = from.format(DAY);
        plan.removeIf(p -> p.uid.equals(u.uid) && p.date.compareTo(fromText) >= 0);
        Race goal = goalRace(u.uid);
        LocalDate end = goal != null && LocalDate.parse(goal.date).isAfter(from) ? LocalDate.parse(goal.date) : from.plusWeeks(8);
        double paceFactor = u.vo2 > 0 ? 45.0 / u.vo2 : 1.0;
        int runDays = Math.max(2, Math.min(7, u.runDaysPerWeek));
        for (LocalDate d = from; !d.isAfter(end); d = d.plusDays(1)) {
            String date = d.format(DAY);
            if (inactive(u.uid, date)) {
                continue;
            }
            if (goal != null && date.equals(goal.date)) {
                PlanItem p = new PlanItem();
                p.id = newId();
                p.uid = u.uid;
                p.date = date;
                p.woType = "52";
                p.name = goal.name;
                p.detail = "Race day: " + goal.name;
                p.warmUp = "10 minutes easy";
                p.assignment = fmtMiles(goal.distance) + " miles race effort";
                p.coolDown = "10 minutes walk";
                p.loMiles = p.hiMiles = goal.distance;
                p.loTime = p.hiTime = goal.targetSecs;
                p.raceId = goal.id;
                plan.add(p);
                continue;
            }
            long dayIndex = d.toEpochDay() - today.toEpochDay();
            int slot = (int) (((dayIndex % 7) + 7) % 7);
            if (slot >= runDays || slot >= planTemplate.size()) {
                continue;
            }
            PlanItem t = planTemplate.get(slot);
            PlanItem p = new PlanItem();
            p.id = newId();
            p.uid = u.uid;
            p.date = date;
            p.woType = t.woType;
            p.name = t.name;
            p.detail = t.detail;
            p.warmUp = t.warmUp;
            p.assignment = t.assignment;
            p.coolDown = t.coolDown;
            p.video = t.video;
            p.loMiles = t.loMiles;
            p.hiMiles = t.hiMiles;
            p.loTime = (int) Math.round(t.loTime * paceFactor);
            p.hiTime = (int) Math.round(t.hiTime * paceFactor);
            plan.add(p);
        }
    }

    boolean inactive(String uid, String date) {
        for (Inactivity i : inactivity) {
            if (i.uid.equals(uid) && date.compareTo(i.start) >= 0 && date.compareTo(i.end) <= 0) {
                return true;
            }
        }
        return false;
    }

    // ---- changes shared by routes and pages ----

    /** Adds a completed workout and runs what follows from it (milestones, fitness level, race result). */
    Log addLog(String uid, String date, String woid, double miles, double time, double rating, String notes, String gps, String intervals, String source) {
        Log l = new Log();
        l.logID = newId();
        l.uid = uid;
        l.date = date;
        l.woid = woid;
        l.miles = miles;
        l.time = time;
        l.rating = rating;
        l.notes = notes == null ? "" : notes;
        l.logGps = gps == null ? "" : gps;
        l.logInt = intervals == null ? "" : intervals;
        l.source = source;
        logs.add(l);
        if ("52".equals(woid)) {
            PlanItem p = planFor(uid, date);
            Race r = p != null && !p.raceId.isEmpty() ? race(p.raceId) : null;
            if (r != null) {
                linkRaceResult(r, l);
            }
        }
        afterLog(uid, l);
        return l;
    }

    void linkRaceResult(Race r, Log l) {
        r.logID = l.logID;
        r.timeSecs = (int) Math.round(l.time);
        if (l.miles > 0) {
            r.distance = l.miles;
        }
        if (r.date.compareTo(today.format(DAY)) <= 0) {
            r.kind = "past";
        }
        l.raceId = r.id;
    }

    void afterLog(String uid, Log l) {
        checkMilestones(uid);
        checkFitness(uid, l);
    }

    void checkMilestones(String uid) {
        double total = totals(uid, null, null).allMiles();
        for (double m : MILESTONE_MILES) {
            if (total < m) {
                break;
            }
            boolean have = false;
            for (Milestone x : milestones) {
                if (x.uid.equals(uid) && x.miles == m) {
                    have = true;
                }
            }
            if (have) {
                continue;
            }
            Milestone x = new Milestone();
            x.id = newId();
            x.uid = uid;
            x.miles = m;
            x.date = LocalDateTime.now().format(DAY_TIME);
            milestones.add(x);
            Messages msg = messages(uid);
            msg.milestoneShow = true;
            msg.milestoneId = x.id;
            Note n = note(uid, uid, "milestone", "New milestone", "You reached " + fmtMiles(m) + " total miles!", x.id);
            n.viewed = 0;
        }
    }

    /** Daniels' estimate of VO2max from a distance (miles) and time (s). */
    static double vo2Estimate(double miles, double seconds) {
        if (miles <= 0 || seconds <= 0) {
            return 0;
        }
        double minutes = seconds / 60.0;
        double v = miles * 1609.344 / minutes;
        double vo2 = -4.6 + 0.182258 * v + 0.000104 * v * v;
        double pct = 0.8 + 0.1894393 * Math.exp(-0.012778 * minutes) + 0.2989558 * Math.exp(-0.1932605 * minutes);
        return Math.round(vo2 / pct * 10) / 10.0;
    }

    void checkFitness(String uid, Log l) {
        if (!"run".equals(category(l.woid)) || l.miles < 1 || l.time < 300) {
            return;
        }
        User u = user(uid);
        double est = vo2Estimate(l.miles, l.time);
        if (est > u.vo2 + 0.5 && est < 85) {
            Messages m = messages(uid);
            m.fitnessShow = true;
            m.fitnessVo2Id = newId();
            m.fitnessVo2 = est;
            m.fitnessLastVo2 = u.vo2;
            m.fitnessLogID = l.logID;
        }
    }

    void deleteLog(Log l) {
        logs.remove(l);
        for (Race r : races) {
            if (r.logID.equals(l.logID)) {
                r.logID = "";
                r.timeSecs = 0;
            }
        }
        Deletion d = new Deletion();
        d.logID = Long.parseLong(l.logID);
        d.at = now();
        deletions.add(d);
    }

    Note note(String recipient, String sender, String type, String title, String message, String recordID) {
        Note n = new Note();
        n.id = newId();
        n.recipient = recipient;
        n.sender = sender;
        n.type = type;
        n.title = title;
        n.message = message;
        n.recordID = recordID;
        n.date = now();
        notifications.add(n);
        return n;
    }

    /** Makes a race the user's goal; a former goal stays on as a future race. */
    void setGoal(User u, Race r) {
        for (Race x : races) {
            if (x.uid.equals(u.uid) && "goal".equals(x.kind) && x != r) {
                x.kind = "future";
            }
        }
        r.kind = "goal";
        u.goalRaceId = r.id;
        u.hasPlan = true;
        buildPlan(u, today);
    }

    static String location(User u) {
        return u.state == null || u.state.isEmpty() ? u.city + ", " + u.country : u.city + ", " + u.state;
    }

    static String fmtMiles(double m) {
        return String.format(java.util.Locale.US, "%.1f", m);
    }

    static String fmtTime(double secs) {
        long s = Math.round(secs);
        return String.format(java.util.Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }
}

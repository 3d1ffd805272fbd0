/*
 * Stand-in for the app's backend server, which can't be had here: training routes (today page,
 * coach, calendar workouts, weekly summaries, workout upload/update/delete and photos, races,
 * coach messages and fitness level). Answers are computed from State.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static stubserver.StubServer.Env;
import static stubserver.StubServer.Part;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.arr;
import static stubserver.StubServer.failStatus;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.okSuccess;
import static stubserver.StubServer.okStatus;
import static stubserver.StubServer.r2;

class TrainingRoutes {

    static final DateTimeFormatter PRETTY = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);

    private final StubServer server;
    private final State s;

    TrainingRoutes(StubServer server) {
        this.server = server;
        this.s = server.state;
    }

    void register() {
        server.on("GET", "mobile/today", Env.RESPONSE, this::today);
        server.on("GET", "coach", Env.RESPONSE, r -> okSuccess(obj("name", s.coach.get("name"), "image", server.base + s.coach.get("image"))));
        server.on("GET", "workout/summary/*/*", Env.RESPONSE, this::weeklySummaries);
        server.on("GET", "movecoachapi/v3/workout/list/*/*", Env.LEGACY_JSON, this::workoutList);
        server.on("GET", "movecoachapi/v3/workout/*/gps/splits", Env.LEGACY_JSON, this::workout);
        server.on("POST", "movecoachapi/v3/workout/new", Env.LEGACY_JSON, this::uploadWorkout);
        server.on("PUT", "movecoachapi/v3/workout/update/*", Env.LEGACY_JSON, this::updateWorkout);
        server.on("PUT", "movecoachapi/v3/race/update/*", Env.LEGACY_JSON, this::updateRace);
        server.on("DELETE", "workout/*", Env.RESPONSE, this::deleteWorkout);
        server.on("GET", "movecoachapi/v3/workout/deletelist/*", Env.LEGACY_JSON, this::deleteList);
        server.on("POST", "movecoachapi/v3/workout/image", Env.LEGACY_JSON, this::uploadPhoto);
        server.on("DELETE", "movecoachapi/v3/workout/image/*", Env.LEGACY_JSON, this::deletePhoto);
        server.on("GET", "movecoachapi/v3/race/list", Env.LEGACY_JSON, this::raceList);
        server.on("GET", "movecoachapi/v3/user/messages", Env.LEGACY_RESPONSE, this::messages);
        server.on("GET", "movecoachapi/v3/user/messages/fitness", Env.LEGACY_RESPONSE,
                r -> obj("status", "success", "response", obj("fitness", fitness(r.uid))));
        server.on("PUT", "movecoachapi/v3/user/messages/message/*", Env.VOID, this::ackMessage);
        server.on("PUT", "movecoachapi/v3/user/messages/*", Env.VOID, this::ackType);
        server.on("GET", "movecoachapi/v3/workout/recalc/*/decline", Env.LEGACY_RESPONSE, this::decline);
        server.on("GET", "movecoachapi/v3/workout/recalc/decline", Env.LEGACY_RESPONSE, this::decline);
    }

    // ---- today ----

    private Object today(Req r) {
        State.User u = s.user(r.uid);
        String today = s.today.format(State.DAY);
        State.PlanItem plan = s.planFor(r.uid, today);
        List<State.Log> done = s.logs(r.uid, today, today);
        State.Totals t = s.totals(r.uid, today, today);
        State.Race goal = s.goalRace(r.uid);
        String completedId = "";
        for (State.Log l : done) {
            if (completedAssignment(l)) {
                completedId = l.logID;
            }
        }

        JsonObject assignment = plan == null
                ? obj("workoutDisplay", "Workout Assignment", "name", "Rest Day",
                      "workout", obj("video", "0", "warmUp", "", "assignment", "No workout is scheduled today.", "coolDown", ""))
                : obj("workoutDisplay", "Workout Assignment", "name", plan.name,
                      "workout", obj("video", plan.video.isEmpty() ? "0" : plan.video, "warmUp", plan.warmUp, "assignment", plan.assignment, "coolDown", plan.coolDown));
        boolean metric = "Kilometers".equals(u.displayUnits);
        double dist = t.allMiles() * (metric ? 1.609344 : 1);

        State.Totals event = s.eventTotals(r.uid);
        List<State.User> office = new ArrayList<>();
        for (State.User x : s.users) {
            if (x.officeId != null && x.officeId.equals(u.officeId)) {
                office.add(x);
            }
        }
        office.sort((a, b) -> Integer.compare(s.eventTotals(b.uid).points(), s.eventTotals(a.uid).points()));
        List<State.User> all = new ArrayList<>(s.users);
        all.sort((a, b) -> Integer.compare(s.eventTotals(b.uid).points(), s.eventTotals(a.uid).points()));
        State.Group myOffice = s.group(s.offices, u.officeId);

        double total = s.totals(r.uid, null, null).allMiles();
        JsonArray milestones = new JsonArray();
        double current = 0;
        double next = State.MILESTONE_MILES[State.MILESTONE_MILES.length - 1];
        for (double m : State.MILESTONE_MILES) {
            if (total >= m) {
                current = m;
            } else {
                next = m;
                break;
            }
        }
        milestones.add(obj("currentMilestone", current > 0 ? server.base + milestoneImage(current) : "",
                "currentMilestoneVerb", current > 0 ? "You've moved " + State.fmtMiles(current) + " miles" : "Your first milestone is next",
                "nextMilestone", server.base + milestoneImage(next),
                "distanceToNext", State.fmtMiles(Math.max(0, next - total)) + " miles to go"));

        JsonArray graph = new JsonArray();
        JsonArray order = arr("Workouts", "Steps");
        for (int i = 6; i >= 0; i--) {
            LocalDate d = s.today.minusDays(i);
            String key = d.format(State.DAY);
            State.Totals dt = s.totals(r.uid, key, key);
            String label = i == 0 ? "Today" : d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.US);
            graph.add(obj("startDate", key, "endDate", key, "xLabelShort", label, "xLabelLong", d.format(PRETTY),
                    "values", arr(obj("value", r2(dt.miles()), "name", "Workouts", "displayValue", r2(dt.miles())),
                                  obj("value", r2(dt.steps), "name", "Steps", "displayValue", r2(dt.steps)))));
        }

        JsonObject resp = obj(
                "noGoalMessage", goal == null ? "You don't have a goal yet. Set one and your coach will build your plan." : "",
                "activity", obj("points", t.points(), "time", State.fmtTime(t.time),
                        "distance", obj("value", State.fmtMiles(dist), "label", metric ? "kilometers" : "miles")),
                "flags", obj("showTimeFlag", "1", "showMilesFlag", "1", "showPointsFlag", "1", "showLbMilesAddedFlag", "0",
                        "showLeaderBoardFlag", "1", "showLbRank", "1", "showLbOfficePos", myOffice == null ? "0" : "1",
                        "showNewGoalFlag", goal == null ? "1" : "0", "normalizedMilesActive", "0", "normalized", "0",
                        "completedFlag", completedId.isEmpty() ? "0" : "1", "dailyActivity", "1",
                        "gpsFlag", plan != null ? "1" : "0"),
                "assignment", assignment,
                "leaderboard", obj("label", s.company.challengeName,
                        "office", obj("label", myOffice == null ? "Office" : myOffice.name + " rank",
                                "value", (office.indexOf(u) + 1) + " of " + office.size()),
                        "contribution", obj("label", "Your miles", "value", r2(event.allMiles())),
                        "rank", obj("rank", String.valueOf(all.indexOf(u) + 1), "label", "Company rank")),
                "milestoneList", milestones,
                "activityGraph", obj("yLabel", "Miles", "unitLong", "miles", "yLabelDesc", "mi", "data", graph, "displayOrder", order),
                "completed", completedId.isEmpty() ? 0 : Long.parseLong(completedId));
        return okSuccess(resp);
    }

    static String milestoneImage(double miles) {
        return "images/milestones/" + (int) miles + ".png";
    }

    private boolean completedAssignment(State.Log l) {
        State.PlanItem p = s.planFor(l.uid, l.date);
        return p != null && s.category(p.woType).equals(s.category(l.woid));
    }

    // ---- calendar ----

    private Object weeklySummaries(Req r) {
        LocalDate from = LocalDate.parse(r.arg(0));
        LocalDate to = LocalDate.parse(r.arg(1));
        JsonObject summaries = new JsonObject();
        LocalDate end = from.with(DayOfWeek.SUNDAY);
        if (end.isBefore(from)) {
            end = end.plusWeeks(1);
        }
        for (; !end.minusDays(6).isAfter(to); end = end.plusWeeks(1)) {
            String a = end.minusDays(6).format(State.DAY);
            String b = end.format(State.DAY);
            State.Totals t = s.totals(r.uid, a, b);
            int planned = 0;
            for (State.PlanItem p : s.plan) {
                if (p.uid.equals(r.uid) && p.date.compareTo(a) >= 0 && p.date.compareTo(b) <= 0) {
                    planned++;
                }
            }
            summaries.addProperty(b, String.format(Locale.US, "Week total: %d of %d workouts, %s miles, %s",
                    t.workouts, planned, State.fmtMiles(t.miles()), State.fmtTime(t.time)));
        }
        return okSuccess(obj("summaries", summaries));
    }

    private Object workoutList(Req r) {
        String from = r.arg(0);
        String to = r.arg(1);
        JsonObject days = new JsonObject();
        for (LocalDate d = LocalDate.parse(from); !d.isAfter(LocalDate.parse(to)); d = d.plusDays(1)) {
            String key = d.format(State.DAY);
            State.PlanItem p = s.planFor(r.uid, key);
            List<State.Log> logs = s.logs(r.uid, key, key);
            JsonObject day = new JsonObject();
            if (p != null) {
                day.add("assign", scheduled(p));
            }
            JsonArray complete = new JsonArray();
            for (int i = logs.size() - 1; i >= 0; i--) {
                complete.add(completed(logs.get(i)));
            }
            day.add("complete", complete);
            days.add(key, day);
        }
        return okStatus(days);
    }

    JsonObject scheduled(State.PlanItem p) {
        boolean past = p.date.compareTo(s.today.format(State.DAY)) < 0;
        String cat = s.category(p.woType);
        boolean done = false;
        for (State.Log l : s.logs(p.uid, p.date, p.date)) {
            done |= completedAssignment(l);
        }
        String flag = done ? ("52".equals(p.woType) ? "race" : "edit") : past ? "log" : ("run".equals(cat) || "walk".equals(cat)) ? "gps" : "log";
        State.Race race = p.raceId.isEmpty() ? null : s.race(p.raceId);
        JsonObject o = obj("logID", p.id, "wo_type", p.woType, "WoTypeName", s.typeName(p.woType),
                "raceName", race == null ? "" : race.name, "wo_detail_disp", p.name, "wo_detail_disp_text", p.detail,
                "woTypeOptions", obj(), "wo_lo_mileage", p.loMiles, "wo_hi_mileage", p.hiMiles,
                "lotime", p.loTime, "hitime", p.hiTime, "videoUrl", p.video, "gpsFlag", flag,
                "workoutApp", obj("warmUp", p.warmUp, "assignment", p.assignment, "coolDown", p.coolDown));
        if ("52".equals(p.woType)) {
            o.add("wo_intervals", obj("woIntervals", arr(stage(p.uid, "distance", p.hiMiles, p.assignment, pace(p), "true"))));
        } else if ("run".equals(cat)) {
            o.add("wo_intervals", intervals(p));
        }
        return o;
    }

    /** Warm-up, main part and cool-down as the run screen reads them. */
    private JsonObject intervals(State.PlanItem p) {
        int secsPerKm = pace(p);
        JsonObject main = stage(p.uid, "distance", p.hiMiles, p.assignment, secsPerKm, "true");
        // The coach's cue after each split of the main part, from its target pace.
        main.add("splitPaceMessages", obj("0", "Split done. Aim for $targetPace."));
        JsonArray steps = arr(
                stage(p.uid, "time", 600, "Warm up easy", secsPerKm + 60, "false"),
                main,
                stage(p.uid, "time", 300, "Cool down", secsPerKm + 90, "false"));
        return obj("woIntervals", steps);
    }

    /** The plan item's target pace in s/km, from its times and miles. */
    private static int pace(State.PlanItem p) {
        double secsPerMile = p.hiMiles > 0 && p.hiTime > 0 ? (p.loTime + p.hiTime) / 2.0 / ((p.loMiles + p.hiMiles) / 2.0) : 600;
        return (int) Math.round(secsPerMile / 1.609344);
    }

    /** A stage as Stage reads it: distances (a limit given in miles, the split) in metres, split by the user's unit. */
    private JsonObject stage(String uid, String type, double value, String description, int secsPerKm, String work) {
        boolean metric = "Kilometers".equals(s.user(uid).displayUnits);
        return obj("repeatCount", 1, "limitType", type, "measureType", type,
                "limitValue", "distance".equals(type) ? value * 1609.344 : value,
                "description", description, "secs_per_km", secsPerKm, "splitDistance", metric ? 1000 : 1609.344,
                "distance_units", metric ? "m" : "mi", "work", work, "hard_limit_flag", "false",
                "intervalPaceMessages", obj(), "splitPaceMessages", obj(), "trackSplits", 1, "trackIntervals", 1);
    }

    JsonObject completed(State.Log l) {
        State.Race race = l.raceId.isEmpty() ? null : s.race(l.raceId);
        JsonObject o = obj("logID", l.logID, "log_date", l.date, "wo_type", l.woid, "WoTypeName", s.typeName(l.woid),
                "raceName", race == null ? "" : race.name, "wo_detail_disp", s.typeName(l.woid),
                "woTypeOptions", obj(), "wo_lo_mileage", l.miles, "wo_hi_mileage", l.miles, "lotime", l.time, "hitime", l.time,
                "workoutApp", obj("warmUp", "", "assignment", "", "coolDown", ""),
                "miles", l.miles, "time", l.time, "rating", l.rating, "notes", l.notes,
                "completedWorkout", completedAssignment(l) ? "1" : "0",
                "workoutMessage", obj("audio", "Nice work! You " + s.verb(l.woid) + " " + State.fmtMiles(l.miles) + " miles in " + State.fmtTime(l.time) + "."),
                "logGps", l.logGps, "logInt", l.logInt, "source", l.source);
        if (race != null) {
            o.add("prRes", obj("1", obj("prType", "race", "prTitle", race.name,
                    "prImg", server.base + "images/medals/" + race.id + ".png", "prText", "Finished in " + State.fmtTime(l.time))));
        }
        return o;
    }

    private Object workout(Req r) {
        State.Log l = s.log(r.arg(0));
        if (l == null) {
            return failStatus(404, "This workout no longer exists.", "Workout not found");
        }
        return okStatus(obj("logGps", l.logGps, "logInt", l.logInt, "logID", l.logID,
                "imageUrl", l.imagePath.isEmpty() ? "" : server.base + l.imagePath, "imageId", l.imageId,
                "athleteid", l.uid, "woid", l.woid, "wo_type", s.typeName(l.woid), "log_date", l.date,
                "miles", String.valueOf(l.miles), "time", String.valueOf(l.time), "rating", String.valueOf(l.rating),
                "source", l.source, "mileagePoints", String.valueOf(Math.round(l.miles * 10)),
                "notes", l.notes, "privateNotes", l.privateNotes, "verb_post_disp", s.verb(l.woid)));
    }

    // ---- workout changes ----

    private Object uploadWorkout(Req r) {
        String date = r.p("logDate");
        try {
            LocalDate.parse(date);
        } catch (Exception e) {
            return failStatus(400, "logDate must be yyyy-MM-dd.", "Workout not saved");
        }
        String woid = r.p("woid").isEmpty() ? "41" : r.p("woid");
        State.Log l = s.addLog(r.uid, date, woid, num(r.p("miles")), num(r.p("time")), num(r.p("rating")),
                r.p("notes"), r.p("logGps"), r.p("logInt"), "app");
        return okStatus(obj("logID", l.logID));
    }

    private Object updateWorkout(Req r) {
        State.Log l = s.log(r.arg(0));
        if (l == null || !l.uid.equals(r.uid)) {
            return failStatus(404, "This workout no longer exists.", "Workout not found");
        }
        if (r.has("notes")) {
            l.notes = r.p("notes");
        }
        if (r.has("rating")) {
            l.rating = num(r.p("rating"));
        }
        return okStatus(obj("logID", l.logID));
    }

    /** Race result. The id in the path is a race log or a race plan item. */
    private Object updateRace(Req r) {
        String id = r.arg(0);
        State.Log l = s.log(id);
        State.Race race = null;
        if (l == null) {
            State.PlanItem p = s.planItem(id);
            if (p != null && !p.raceId.isEmpty()) {
                race = s.race(p.raceId);
            }
            if (race == null) {
                race = s.race(id);
            }
            if (race != null && !race.logID.isEmpty()) {
                l = s.log(race.logID);
            }
        }
        if (l != null && !l.uid.equals(r.uid)) {
            return failStatus(404, "This race no longer exists.", "Race not found");
        }
        double miles = num(r.p("totalDistance"));
        double secs = num(r.p("RaceSecs"));
        if (l == null) {
            String date = race != null ? race.date : s.today.format(State.DAY);
            l = s.addLog(r.uid, date, "52", miles, secs, num(r.p("rating")), r.p("notes"), r.p("logGps"), r.p("logInt"), "app");
            if (race != null) {
                s.linkRaceResult(race, l);
            }
        } else {
            if (miles > 0) {
                l.miles = miles;
            }
            if (secs > 0) {
                l.time = secs;
            }
            if (r.has("notes")) {
                l.notes = r.p("notes");
            }
            if (r.has("rating")) {
                l.rating = num(r.p("rating"));
            }
            if (r.has("logGps")) {
                l.logGps = r.p("logGps");
            }
            if (r.has("logInt")) {
                l.logInt = r.p("logInt");
            }
            State.Race linked = l.raceId.isEmpty() ? race : s.race(l.raceId);
            if (linked != null) {
                s.linkRaceResult(linked, l);
            }
            s.afterLog(r.uid, l);
        }
        return okStatus(obj("logID", l.logID));
    }

    private Object deleteWorkout(Req r) {
        State.Log l = s.log(r.arg(0));
        if (l == null || !l.uid.equals(r.uid)) {
            return StubServer.failSuccess("No such workout");
        }
        s.deleteLog(l);
        return okSuccess(null);
    }

    private Object deleteList(Req r) {
        long since = (long) num(r.arg(0));
        JsonArray ids = new JsonArray();
        for (State.Deletion d : s.deletions) {
            if (d.at >= since) {
                ids.add(d.logID);
            }
        }
        return okStatus(obj("lastQuery", State.now(), "deletedIDs", ids));
    }

    private Object uploadPhoto(Req r) {
        Part photo = r.parts.get("photo");
        State.Log l = s.log(r.p("workoutid"));
        if (photo == null || photo.data.length == 0) {
            return failStatus(400, "No photo was sent.", "Upload failed");
        }
        if (l == null || !l.uid.equals(r.uid)) {
            return failStatus(404, "This workout no longer exists.", "Upload failed");
        }
        l.imageId = s.newId();
        l.imagePath = "images/uploads/workout-" + l.imageId + extension(photo.filename);
        s.uploads.put(l.imagePath, photo.data);
        return okStatus(obj("message", "success", "picpath", server.base + l.imagePath));
    }

    private Object deletePhoto(Req r) {
        for (State.Log l : s.logs) {
            if (l.uid.equals(r.uid) && l.imageId.equals(r.arg(0))) {
                s.uploads.remove(l.imagePath);
                l.imageId = "";
                l.imagePath = "";
                return obj("status", "success");
            }
        }
        return failStatus(404, "No such photo.", "Delete failed");
    }

    static String extension(String filename) {
        if (filename == null) {
            return ".jpg";
        }
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? ".jpg" : filename.substring(dot).toLowerCase();
    }

    // ---- races ----

    JsonArray goalRaces(String uid) {
        JsonArray a = new JsonArray();
        State.Race g = s.goalRace(uid);
        if (g != null) {
            long days = ChronoUnit.DAYS.between(s.today, LocalDate.parse(g.date));
            State.Totals t = s.totals(uid, s.today.minusWeeks(4).format(State.DAY), null);
            boolean onTrack = t.workouts >= 8;
            a.add(obj("id", g.id, "name", g.name, "distance", State.fmtMiles(g.distance), "date", g.date,
                    "dateFormatted", LocalDate.parse(g.date).format(PRETTY),
                    "countDown", String.valueOf(Math.max(0, days)),
                    "targetText", g.targetSecs > 0 ? "Target " + State.fmtTime(g.targetSecs) + (onTrack ? " - on track" : " - keep training") : (onTrack ? "On track" : "Keep training"),
                    "targetState", onTrack ? "#2E7D32" : "#F9A825"));
        }
        return a;
    }

    JsonArray futureRaces(String uid) {
        JsonArray a = new JsonArray();
        for (State.Race x : s.races(uid, "future")) {
            a.add(obj("id", x.id, "name", x.name, "distance", State.fmtMiles(x.distance), "date", x.date,
                    "dateFormatted", LocalDate.parse(x.date).format(PRETTY)));
        }
        return a;
    }

    JsonArray pastRaces(String uid) {
        JsonArray a = new JsonArray();
        for (State.Race x : s.races(uid, "past")) {
            double pace = x.distance > 0 ? x.timeSecs / x.distance : 0;
            a.add(obj("id", x.id, "name", x.name, "distance", State.fmtMiles(x.distance), "date", x.date,
                    "dateFormatted", LocalDate.parse(x.date).format(PRETTY), "time", x.timeSecs,
                    "timeFormatted", x.timeSecs > 0 ? State.fmtTime(x.timeSecs) : "",
                    "goal", x.targetSecs > 0 ? State.fmtTime(x.targetSecs) : "",
                    "pace", x.timeSecs > 0 ? String.format(Locale.US, "%d:%02d /mi", (int) pace / 60, (int) pace % 60) : "",
                    "vo2", State.vo2Estimate(x.distance, x.timeSecs),
                    "medalUrl", "images/medals/" + x.id + ".png"));
        }
        return a;
    }

    private Object raceList(Req r) {
        JsonObject body = obj("goalRace", goalRaces(r.uid), "futureRace", futureRaces(r.uid), "pastRace", pastRaces(r.uid));
        JsonObject out = okStatus(body);
        for (String k : new String[]{"goalRace", "futureRace", "pastRace"}) {
            out.add(k, body.get(k));
        }
        return out;
    }

    // ---- messages ----

    private JsonObject fitness(String uid) {
        State.Messages m = s.messages(uid);
        State.Log l = s.log(m.fitnessLogID);
        return obj("showmessage", m.fitnessShow, "details", obj(
                "vo2_id", m.fitnessVo2Id, "mobile_field_id", m.fitnessLogID,
                "logDate", l == null ? "" : l.date, "miles", l == null ? 0 : l.miles, "time", l == null ? 0 : Math.round(l.time),
                "woid", l == null ? "" : l.woid, "racename", l == null || l.raceId.isEmpty() ? "" : s.race(l.raceId).name,
                "vo2", m.fitnessVo2, "last_vo2", m.fitnessLastVo2,
                "message", l == null ? "" : "Based on your workout of " + State.fmtMiles(l.miles) + " miles in " + State.fmtTime(l.time)
                        + " your fitness level rose from " + m.fitnessLastVo2 + " to " + m.fitnessVo2 + ".",
                "processed_flag", !m.fitnessShow, "paceTime", pace(m.fitnessVo2)));
    }

    /** An easy pace (min/mile) for a fitness level. */
    static String pace(double vo2) {
        if (vo2 <= 0) {
            return "";
        }
        int secs = (int) Math.round(600 * 45.0 / vo2);
        return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
    }

    private Object messages(Req r) {
        State.Messages m = s.messages(r.uid);
        State.User u = s.user(r.uid);

        // goal: the goal race date has passed and the user has not acknowledged it yet
        State.Race goal = s.goalRace(r.uid);
        boolean goalShow = false;
        String goalType = "";
        double logged = 0;
        if (goal != null && goal.date.compareTo(s.today.format(State.DAY)) < 0 && !goal.id.equals(m.goalAckRaceId)) {
            goalShow = true;
            goalType = goal.logID.isEmpty() ? "missedGoal" : "goalComplete";
            logged = s.totals(r.uid, LocalDate.parse(goal.date).minusWeeks(12).format(State.DAY), goal.date).miles();
        }
        State.Milestone ms = null;
        for (State.Milestone x : s.milestones) {
            if (x.id.equals(m.milestoneId)) {
                ms = x;
            }
        }
        State.GenericMessage g = null;
        for (State.GenericMessage x : m.generic) {
            if (!x.acknowledged && g == null) {
                g = x;
            }
        }
        boolean metric = "Kilometers".equals(u.displayUnits);
        double reached = ms == null ? 0 : ms.miles * (metric ? 1.609344 : 1);
        String unit = metric ? "kilometers" : "miles";

        JsonObject resp = obj(
                "fitness", fitness(r.uid),
                "goal", obj("showmessage", goalShow, "details", obj("loggedMiles", r2(logged),
                        "milestone", server.base + milestoneImage(goal == null ? 10 : Math.max(10, Math.floor(logged / 10) * 10)),
                        "messageType", goalType, "raceid", goal == null ? "" : goal.id, "units", u.displayUnits)),
                "milestone", obj("showmessage", m.milestoneShow && ms != null, "details", obj(
                        "milestone_type", unit, "milestone_value", reached,
                        "milestone_image", ms == null ? "" : server.base + milestoneImage(ms.miles),
                        "text", ms == null ? "" : "You have moved " + State.fmtMiles(reached) + " " + unit + " in total!",
                        "verb_post_disp", "moved", "id", ms == null ? "" : ms.id)),
                "recalc", obj("showmessage", m.recalcShow, "details", obj("vo2_id", m.recalcVo2Id, "mobile_field_id", "",
                        "vo2", u.vo2, "last_vo2", u.vo2, "message", m.recalcMessage, "processed_flag", !m.recalcShow, "paceTime", pace(u.vo2))),
                "message", obj("showmessage", g != null, "details", g == null ? obj("messageID", 0) : obj(
                        "messageID", g.messageID, "coach", g.coach, "message", g.message,
                        "buttonDestination", g.buttonDestination, "buttonLabel", g.buttonLabel,
                        "messageOrder", arr("coach", "message", "contact", "button"),
                        "coachImage", server.base + s.coach.get("image"), "contactCoachText", g.contactCoachText)));
        return obj("status", "success", "response", resp);
    }

    private Object ackMessage(Req r) {
        for (State.GenericMessage g : s.messages(r.uid).generic) {
            if (String.valueOf(g.messageID).equals(r.arg(0))) {
                g.acknowledged = true;
            }
        }
        return obj("status", "success");
    }

    private Object ackType(Req r) {
        State.Messages m = s.messages(r.uid);
        String type = r.arg(0);
        if ("goal".equals(type)) {
            State.Race goal = s.goalRace(r.uid);
            m.goalAckRaceId = goal == null ? "" : goal.id;
        } else if ("milestone".equals(type)) {
            m.milestoneShow = false;
        } else if ("recalc".equals(type)) {
            m.recalcShow = false;
        } else if ("fitness".equals(type)) {
            m.fitnessShow = false;
        }
        return obj("status", "success");
    }

    private Object decline(Req r) {
        State.Messages m = s.messages(r.uid);
        if (r.args.isEmpty() || r.arg(0).equals(m.fitnessVo2Id)) {
            m.fitnessShow = false;
        }
        if (!r.args.isEmpty() && r.arg(0).equals(m.recalcVo2Id)) {
            m.recalcShow = false;
        }
        return obj("status", "success", "response", obj("declined", r.args.isEmpty() ? m.fitnessVo2Id : r.arg(0)));
    }

    static double num(String v) {
        try {
            return v == null || v.isEmpty() ? 0 : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

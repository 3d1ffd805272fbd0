/*
 * Stand-in for the app's backend server, which can't be had here: user profile routes (profile,
 * privacy setting, full profile and full stats of oneself or another user, profile picture upload).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

import static stubserver.StubServer.Env;
import static stubserver.StubServer.Part;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.failStatus;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.okStatus;
import static stubserver.StubServer.r2;

class ProfileRoutes {

    private final StubServer server;
    private final State s;
    private final TrainingRoutes training;

    ProfileRoutes(StubServer server) {
        this.server = server;
        this.s = server.state;
        this.training = new TrainingRoutes(server);
    }

    void register() {
        server.on("GET", "movecoachapi/v3/user/profile", Env.LEGACY_JSON, r -> okStatus(profile(s.user(r.uid))));
        server.on("PUT", "movecoachapi/v3/user/profile", Env.LEGACY_JSON, this::setProfile);
        server.on("GET", "movecoachapi/v3/user/fullprofile", Env.LEGACY_JSON, r -> fullProfile(r.uid, r.uid));
        server.on("GET", "movecoachapi/v3/user/fullprofile/*", Env.LEGACY_JSON, r -> fullProfile(r.uid, r.arg(0)));
        server.on("GET", "movecoachapi/v3/user/fullstats/points/1", Env.LEGACY_JSON, r -> fullStats(r.uid));
        server.on("GET", "movecoachapi/v3/user/fullstats/*/points/1", Env.LEGACY_JSON, r -> fullStats(r.arg(0)));
        server.on("POST", "mobilePhoto.php", Env.NONE, this::uploadProfilePicture);
    }

    JsonObject profile(State.User u) {
        State.Race g = s.goalRace(u.uid);
        return obj("uid", u.uid, "Email", u.email, "First", u.first, "Last", u.last, "City", u.city,
                "Country", u.country, "Gender", u.gender, "DOB", u.dob, "Image", u.image,
                "displayUnits", u.displayUnits, "athleteType", u.athleteType,
                "fbUser", "0", "fbId", "", "fbToken", "", "showprofile", u.showprofile,
                "goalRaceId", g == null ? "" : g.id, "goalRaceName", g == null ? "" : g.name,
                "goalRaceDate", g == null ? "" : g.date, "goalRaceDistance", g == null ? "" : State.fmtMiles(g.distance),
                "goalRaceDistanceId", g == null ? "" : distanceId(g.distance),
                "goalRaceOtherDist", g == null || !"0".equals(distanceId(g.distance)) ? "" : State.fmtMiles(g.distance),
                "goalRaceOtherDistUnit", g == null || !"0".equals(distanceId(g.distance)) ? "" : "mi");
    }

    static String distanceId(double miles) {
        double[] known = {3.1, 6.2, 13.1, 26.2};
        for (int i = 0; i < known.length; i++) {
            if (Math.abs(known[i] - miles) < 0.05) {
                return String.valueOf(i + 1);
            }
        }
        return "0";
    }

    private Object setProfile(Req r) {
        String v = r.p("showprofile");
        if (!v.equalsIgnoreCase("Public") && !v.equalsIgnoreCase("Private")) {
            return failStatus(400, "showprofile must be Public or Private.", "Not saved");
        }
        State.User u = s.user(r.uid);
        u.showprofile = v.equalsIgnoreCase("Public") ? "Public" : "Private";
        return okStatus(profile(u));
    }

    private Object fullProfile(String viewer, String uid) {
        State.User u = s.user(uid);
        if (u == null) {
            return failStatus(404, "This athlete does not exist.", "Not found");
        }
        State.Group office = s.group(s.offices, u.officeId);
        JsonObject profile = obj("First", u.first, "Last", u.last, "Image", u.image, "displayUnits", u.displayUnits,
                "athleteType", u.athleteType, "activeSince", LocalDate.parse(u.signupDate).format(TrainingRoutes.PRETTY),
                "showprofile", u.showprofile, "follow", s.relation(viewer, uid), "uid", u.uid,
                "Location", State.location(u));

        JsonArray awards = new JsonArray();
        for (State.Milestone m : s.milestones) {
            if (m.uid.equals(uid)) {
                awards.add(obj("date", LocalDate.parse(m.date.substring(0, 10)).format(TrainingRoutes.PRETTY),
                        "image", TrainingRoutes.milestoneImage(m.miles), "name", State.fmtMiles(m.miles) + " miles"));
            }
        }
        JsonArray teams = new JsonArray();
        for (String[] t : new String[][]{{"teams", u.teamId}, {"offices", u.officeId}, {"execs", u.execId}}) {
            List<State.Group> list = "teams".equals(t[0]) ? s.teams : "offices".equals(t[0]) ? s.offices : s.execs;
            State.Group g = s.group(list, t[1]);
            if (g == null) {
                continue;
            }
            double miles = 0;
            for (State.User m : s.users) {
                if (t[1].equals("teams".equals(t[0]) ? m.teamId : "offices".equals(t[0]) ? m.officeId : m.execId)) {
                    miles += s.eventTotals(m.uid).allMiles();
                }
            }
            teams.add(obj("name", g.name, "image", g.image, "miles", r2(miles), "km", r2(miles * 1.609344)));
        }
        JsonArray workouts = new JsonArray();
        for (State.Log l : s.logs(uid, null, null)) {
            workouts.add(obj("logID", l.logID, "wo_type", l.woid, "WoTypeName", s.typeName(l.woid), "source", l.source,
                    "time", (int) Math.round(l.time), "timeFormatted", State.fmtTime(l.time), "miles", l.miles,
                    "log_date", l.date, "log_date_pretty", LocalDate.parse(l.date).format(TrainingRoutes.PRETTY)));
        }
        JsonObject resp = obj(
                "profile", obj("response", profile),
                "stats", obj("response", workoutStats(u)),
                "awards", obj("response", awards),
                "goals", obj("goalRace", training.goalRaces(uid), "pastRace", training.pastRaces(uid)),
                "teams", obj("response", teams),
                "workouts", obj("response", workouts));
        if (office != null) {
            profile.addProperty("office", office.name);
        }
        return okStatus(resp);
    }

    /** Weekly and monthly miles of the athlete's own activity type against the others. */
    private JsonObject workoutStats(State.User u) {
        LocalDate weekStart = s.today.with(DayOfWeek.MONDAY);
        LocalDate monthStart = s.today.withDayOfMonth(1);
        String own = "Runner".equals(u.athleteType) ? "run" : "Walker".equals(u.athleteType) ? "walk"
                : "Cyclist".equals(u.athleteType) ? "bike" : "Swimmer".equals(u.athleteType) ? "swim" : "run";
        return obj("athlete_verb", "Runner".equals(u.athleteType) ? "ran" : "moved",
                "athleteVerb", "Runner".equals(u.athleteType) ? "ran" : "moved", "athleteType", u.athleteType,
                "weekly", obj("current", period(u.uid, own, weekStart, s.today), "past", period(u.uid, own, weekStart.minusWeeks(1), weekStart.minusDays(1))),
                "monthly", obj("current", period(u.uid, own, monthStart, s.today), "past", period(u.uid, own, monthStart.minusMonths(1), monthStart.minusDays(1))));
    }

    private JsonObject period(String uid, String own, LocalDate from, LocalDate to) {
        State.Totals t = s.totals(uid, from.format(State.DAY), to.format(State.DAY));
        double mine = "walk".equals(own) ? t.walk : "bike".equals(own) ? t.bike : "swim".equals(own) ? t.swim : t.run;
        return obj("athleteTypeMiles", r2(mine), "athleteOtherTypeMiles", r2(t.allMiles() - mine), "workout", t.workouts);
    }

    private Object fullStats(String uid) {
        State.User u = s.user(uid);
        if (u == null) {
            return failStatus(404, "This athlete does not exist.", "Not found");
        }
        State.Totals all = s.totals(uid, null, null);
        double total = all.allMiles();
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
        double companyTotal = 0;
        for (State.User x : s.users) {
            companyTotal += s.eventTotals(x.uid).allMiles();
        }
        JsonObject stats = workoutStats(u);
        return okStatus(obj(
                "personStats", obj("workouts", all.workouts, "walkMiles", r2(all.walk), "runMiles", r2(all.run),
                        "swimMiles", r2(all.swim), "bikeMiles", r2(all.bike), "steppedMiles", r2(all.steps),
                        "lbs", Math.round(total * 100), "milestones", all.milestones, "totalDistance", r2(total), "tPoints", all.points()),
                "workoutStats", stats,
                "companyStats", obj("personal", r2(s.eventTotals(uid).allMiles()), "total", r2(companyTotal)),
                "milestoneSchedule", obj("currentMilestone", current > 0 ? TrainingRoutes.milestoneImage(current) : "",
                        "nextMilestone", TrainingRoutes.milestoneImage(next),
                        "distanceToNext", State.fmtMiles(Math.max(0, next - total)) + " miles")));
    }

    /** mobilePhoto.php: the token comes in the query string (and in the Bearer header once signed in). */
    private Object uploadProfilePicture(Req r) {
        String uid = s.tokens.get(r.query.containsKey("token") ? r.query.get("token") : "");
        if (uid == null) {
            uid = r.uid;
        }
        if (uid == null) {
            return failStatus(91, "Your session has expired. Please sign in again.", "Session expired");
        }
        Part photo = r.parts.get("photo");
        if (photo == null || photo.data.length == 0) {
            return failStatus(400, "No photo was sent.", "Upload failed");
        }
        State.User u = s.user(uid);
        u.image = "images/uploads/profile-" + uid + "-" + s.newId() + TrainingRoutes.extension(photo.filename);
        s.uploads.put(u.image, photo.data);
        return okStatus(obj("picPath", server.base + u.image));
    }
}

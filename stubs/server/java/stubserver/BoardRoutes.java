/*
 * Stand-in for the app's backend server, which can't be had here: leaderboards (company,
 * sub-company, office, exec, sub-comp) and the latest-achievements feeds. Points and distances
 * are summed from the users' stored workouts and steps inside the company event's dates.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import static stubserver.StubServer.Env;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.arr;
import static stubserver.StubServer.failStatus;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.okStatus;
import static stubserver.StubServer.r2;

/**
 * Serves the leaderboard and latest-achievements routes from the shared State, building each reply
 * fresh from the stored users, groups, milestones and races on every request; nothing is cached
 * between calls.
 */
class BoardRoutes {

    private final StubServer server;
    private final State s;
    /**
     * Its own SocialRoutes instance, used here only to build the hi5 block attached to each
     * milestone and race row.
     */
    private final SocialRoutes social;

    BoardRoutes(StubServer server) {
        this.server = server;
        this.s = server.state;
        this.social = new SocialRoutes(server);
    }

    void register() {
        // The company and sub-company routes both pass a predicate that accepts every user, so
        // they rank the same people; only the subcompany flag changes how the rows are grouped and
        // labelled.
        server.on("GET", "movecoachapi/v3/leaderboard", Env.LEGACY_JSON, this::list);
        server.on("GET", "movecoachapi/v3/leaderboard/company/points/1", Env.LEGACY_JSON, r -> groupBoard(r, u -> true, false));
        server.on("GET", "movecoachapi/v3/leaderboard/subcompany/points/1", Env.LEGACY_JSON, r -> groupBoard(r, u -> true, true));
        server.on("GET", "movecoachapi/v3/leaderboard/office/points/1/*", Env.LEGACY_JSON, r -> memberBoard(r, s.offices, "office"));
        server.on("GET", "movecoachapi/v3/leaderboard/exec/points/1/*", Env.LEGACY_JSON, r -> memberBoard(r, s.execs, "exec"));
        server.on("GET", "movecoachapi/v3/leaderboard/subcomp/*/points/1", Env.LEGACY_JSON, r -> memberBoard(r, s.subcompanies, "subcomp"));
        server.on("GET", "movecoachapi/v3/leaderboard/achievements/company", Env.LEGACY_JSON, r -> achievements(r, u -> true, null, false));
        server.on("GET", "movecoachapi/v3/leaderboard/achievements/subcompany", Env.LEGACY_JSON, r -> achievements(r, u -> true, null, true));
        // The predicate reads r.arg(0), the segment matched by the trailing "*", on each test. An
        // id that matches no group still gets a 200 reply, with no "groups" key, unlike
        // memberBoard, which replies 404.
        server.on("GET", "movecoachapi/v3/leaderboard/achievements/office/*", Env.LEGACY_JSON,
                r -> achievements(r, u -> r.arg(0).equals(u.officeId), s.group(s.offices, r.arg(0)), false));
        server.on("GET", "movecoachapi/v3/leaderboard/achievements/exec/*", Env.LEGACY_JSON,
                r -> achievements(r, u -> r.arg(0).equals(u.execId), s.group(s.execs, r.arg(0)), false));
        server.on("GET", "movecoachapi/v3/leaderboard/achievements/subcomp/*", Env.LEGACY_JSON,
                r -> achievements(r, u -> r.arg(0).equals(u.subcompanyId), s.group(s.subcompanies, r.arg(0)), true));
    }

    /**
     * Keeps the order of s.users, which the later sorts fall back on for ties.
     */
    private List<State.User> members(Predicate<State.User> in) {
        List<State.User> out = new ArrayList<>();
        for (State.User u : s.users) {
            if (in.test(u)) {
                out.add(u);
            }
        }
        return out;
    }

    private double miles(List<State.User> users) {
        double m = 0;
        for (State.User u : users) {
            // Sums raw miles; callers scale by the viewer's unit factor only when they format the
            // result.
            m += s.eventTotals(u.uid).allMiles();
        }
        return m;
    }

    /** Miles to the viewer's units: kilometres for a Kilometers user, as the Today route sends them. */
    private double perMile(Req r) {
        return "Kilometers".equals(s.user(r.uid).displayUnits) ? 1.609344 : 1;
    }

    /**
     * k scales distances only. The percentage divides unscaled miles by the unscaled goal, so it
     * is the same in both units. For example, goalDist 500, 123.4 miles and k 1.609344 give
     * goalDist 805 (804.672 rounded), goalDistanceAchieved 198 (198.59 floored) and
     * percentComplete 24.68. The Math.max(1, …) guards a zero goal, and the result is capped at
     * 100.
     */
    private JsonObject meta(List<State.User> users, String image, double k) {
        double miles = miles(users);
        return obj("challengeName", s.company.challengeName, "event_code", s.company.eventCode,
                "goalDist", (int) Math.round(s.company.goalDist * k), "goalDistanceAchieved", (int) Math.floor(miles * k),
                "percentComplete", r2(Math.min(100, miles * 100 / Math.max(1, s.company.goalDist))),
                "Image", image == null ? s.company.image : image, "normalized", 0, "showPoints", 1,
                "normalizedMilesActive", 0, "createChallenge", 1);
    }

    /**
     * s.user(r.uid) is dereferenced without a null check, so the viewer must exist in State. The
     * office, exec and subcomp entries appear only when the viewer's own group ids resolve.
     */
    private Object list(Req r) {
        State.User u = s.user(r.uid);
        JsonObject boards = new JsonObject();
        boards.add("company", obj("Image", s.company.image, "name", s.company.name, "participants", s.users.size(), "id", s.company.id));
        State.Group office = s.group(s.offices, u.officeId);
        State.Group exec = s.group(s.execs, u.execId);
        State.Group sub = s.group(s.subcompanies, u.subcompanyId);
        if (office != null) {
            boards.add("office", obj("Image", office.image, "name", office.name, "participants", members(x -> office.id.equals(x.officeId)).size(), "id", office.id));
        }
        if (exec != null) {
            boards.add("exec", obj("Image", exec.image, "name", exec.name, "participants", members(x -> exec.id.equals(x.execId)).size(), "id", exec.id));
        }
        if (sub != null) {
            int n = members(x -> sub.id.equals(x.subcompanyId)).size();
            boards.add("subcomp", obj("Image", sub.image, "name", sub.name, "participants", n, "id", sub.id));
            // The "subcompany" entry covers the whole company (every user is a participant) but
            // carries the viewer's sub-company id and image.
            boards.add("subcompany", obj("Image", sub.image, "name", s.company.name + " sub-companies", "participants", s.users.size(), "id", sub.id));
        }
        return okStatus(obj("challengeMeta", meta(s.users, null, perMile(r)), "leadboards", boards));
    }

    /**
     * A user counts as active when their event miles are above zero. Points are summed as ints,
     * and the distances are scaled by k and rounded by r2 only after summing.
     */
    private JsonObject stats(List<State.User> users, double k) {
        int active = 0;
        int workouts = 0;
        int milestones = 0;
        int points = 0;
        double total = 0;
        double step = 0;
        double run = 0;
        double walk = 0;
        double bike = 0;
        double swim = 0;
        for (State.User u : users) {
            State.Totals t = s.eventTotals(u.uid);
            if (t.allMiles() > 0) {
                active++;
            }
            total += t.allMiles();
            step += t.steps;
            run += t.run;
            walk += t.walk;
            bike += t.bike;
            swim += t.swim;
            workouts += t.workouts;
            milestones += t.milestones;
            points += t.points();
        }
        return obj("tActive", active, "tMiles", r2(total * k), "stepMiles", r2(step * k), "runMiles", r2(run * k), "walkMiles", r2(walk * k),
                "bikeMiles", r2(bike * k), "swimMiles", r2(swim * k), "tWorkouts", workouts, "milestones", milestones, "tPoints", points);
    }

    /** Ranked rows of groups (offices, execs or sub-companies) as the company boards list them. */
    private JsonArray groupRows(List<State.Group> groups, Function<State.User, String> groupOf, double k) {
        // Every group produces a row, even one with no members, whose averages then fall back to 0
        // instead of dividing by zero. For example, 3 members, 2 of them active, 30 miles and 90
        // points give distPerActive 15, distPerTotal 10, normalizedPoints 30 and
        // normalizedPointsActive 45.
        List<JsonObject> rows = new ArrayList<>();
        for (State.Group g : groups) {
            List<State.User> users = members(u -> g.id.equals(groupOf.apply(u)));
            int active = 0;
            int points = 0;
            double miles = 0;
            for (State.User u : users) {
                State.Totals t = s.eventTotals(u.uid);
                if (t.allMiles() > 0) {
                    active++;
                }
                points += t.points();
                miles += t.allMiles() * k;
            }
            rows.add(obj("points", points, "distPerActive", r2(active == 0 ? 0 : miles / active), "totalMiles", r2(miles),
                    "activeUsers", active, "totalUsers", users.size(), "distPerTotal", r2(users.isEmpty() ? 0 : miles / users.size()),
                    "normalizedPoints", r2(users.isEmpty() ? 0 : (double) points / users.size()),
                    "normalizedPointsActive", r2(active == 0 ? 0 : (double) points / active),
                    "Image", g.image, "name", g.name, "id", g.id));
        }
        // Ranks groups by scaled total miles, highest first; List.sort is stable, so tied groups
        // keep their order from the groups list.
        rows.sort((a, b) -> Double.compare(b.get("totalMiles").getAsDouble(), a.get("totalMiles").getAsDouble()));
        JsonArray out = new JsonArray();
        for (JsonObject o : rows) {
            out.add(o);
        }
        return out;
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. Ties stay in input order, and
     * eventTotals is recomputed for both users on each comparison.
     */
    private List<State.User> ranked(List<State.User> users) {
        List<State.User> out = new ArrayList<>(users);
        out.sort((a, b) -> Double.compare(s.eventTotals(b.uid).allMiles(), s.eventTotals(a.uid).allMiles()));
        return out;
    }

    /** Top movers; on the sub-company board the office fields name the mover's sub-company. */
    private JsonArray topMovers(List<State.User> users, boolean subcompany, double k) {
        JsonArray a = new JsonArray();
        // Takes at most the first five users of the ranking; a list of fewer than five gives fewer
        // rows.
        for (State.User u : ranked(users)) {
            if (a.size() >= 5) {
                break;
            }
            State.Totals t = s.eventTotals(u.uid);
            // On the sub-company board the officeName and officeID fields carry the sub-company,
            // so the app's office columns show it.
            State.Group office = subcompany ? s.group(s.subcompanies, u.subcompanyId) : s.group(s.offices, u.officeId);
            State.Group exec = s.group(s.execs, u.execId);
            a.add(obj("officeName", office == null ? "" : office.name, "execName", exec == null ? "" : exec.name,
                    "athleteMiles", r2(t.allMiles() * k), "fname", u.first, "lname", u.last, "Image", u.image, "athleteid", u.uid,
                    "officeID", subcompany ? u.subcompanyId : u.officeId, "execTeamID", u.execId, "points", t.points()));
        }
        return a;
    }

    private JsonArray individualResults(List<State.User> users, double k) {
        JsonArray a = new JsonArray();
        for (State.User u : ranked(users)) {
            State.Totals t = s.eventTotals(u.uid);
            // goal is the name from s.goalRace, or "" when that gives null.
            State.Race g = s.goalRace(u.uid);
            a.add(obj("points", t.points(), "Image", u.image, "athleteType", u.athleteType, "goal", g == null ? "" : g.name,
                    "fname", u.first, "lname", u.last, "athleteMiles", r2(t.allMiles() * k), "athleteid", u.uid));
        }
        return a;
    }

    /**
     * Keys are "m" plus the milestone id. The id must parse as an int, since Integer.parseInt
     * throws NumberFormatException otherwise.
     */
    private JsonObject milestones(String viewer, List<State.User> users) {
        JsonObject o = new JsonObject();
        for (State.Milestone m : s.milestones) {
            State.User u = null;
            // Does not stop at the first match, so with duplicate uids in the list the last one
            // wins.
            for (State.User x : users) {
                if (x.uid.equals(m.uid)) {
                    u = x;
                }
            }
            // The first ten characters must form an ISO yyyy-MM-dd date, since LocalDate.parse
            // reads them. In that form a plain string comparison orders dates correctly, so the
            // event bounds are checked inclusively at both ends. Milestones of users outside the
            // list, or dated outside the event, are skipped.
            String d = m.date.substring(0, 10);
            if (u == null || d.compareTo(s.company.eventStart) < 0 || d.compareTo(s.company.eventEnd) > 0) {
                continue;
            }
            State.Group office = s.group(s.offices, u.officeId);
            State.Group exec = s.group(s.execs, u.execId);
            o.add("m" + m.id, obj("fname", u.first, "lname", u.last, "team", office == null ? "" : office.name,
                    "execName", exec == null ? "" : exec.name, "date", LocalDate.parse(d).format(TrainingRoutes.PRETTY),
                    "milestone", TrainingRoutes.milestoneImage(m.miles), "milestoneID", Integer.parseInt(m.id),
                    "Image", u.image, "athleteid", u.uid, "execTeamID", u.execId, "officeID", u.officeId,
                    "hi5", social.hi5Block(viewer, u.uid, "milestone", m.id, true)));
        }
        return o;
    }

    /**
     * Company board (#28), or the sub-company board (#31): the company split into its sub-companies,
     * which the app lists in the "offices" rows and opens as sub-comp boards by their ids.
     */
    private Object groupBoard(Req r, Predicate<State.User> in, boolean subcompany) {
        // The viewer's sub-company only supplies the header image, and only on the sub-company
        // board when it resolves; otherwise meta falls back to the company image.
        List<State.User> users = members(in);
        State.Group sub = s.group(s.subcompanies, s.user(r.uid).subcompanyId);
        double k = perMile(r);
        return okStatus(obj("challengeMeta", meta(users, subcompany && sub != null ? sub.image : null, k), "stats", stats(users, k),
                "offices", subcompany ? groupRows(s.subcompanies, u -> u.subcompanyId, k) : groupRows(s.offices, u -> u.officeId, k),
                "execs", groupRows(s.execs, u -> u.execId, k),
                "topMovers", topMovers(users, subcompany, k), "milestones", milestones(r.uid, users)));
    }

    /** Office (#29), exec (#30) or sub-comp (#32) board: the members ranked one by one. */
    private Object memberBoard(Req r, List<State.Group> groups, String kind) {
        // 404 when the wildcard id is not in the given group list.
        State.Group g = s.group(groups, r.arg(0));
        if (g == null) {
            return failStatus(404, "No such " + kind + ".", "Not found");
        }
        // Any kind other than "office" or "exec" filters on subcompanyId. The topMovers call
        // always passes false, so the office names shown are real offices even on the subcomp
        // board.
        List<State.User> users = members(u -> g.id.equals("office".equals(kind) ? u.officeId : "exec".equals(kind) ? u.execId : u.subcompanyId));
        double k = perMile(r);
        return okStatus(obj("challengeMeta", meta(users, g.image, k), "groups", arr(obj("Image", g.image, "name", g.name, "id", g.id)),
                "stats", stats(users, k), "individualResults", individualResults(users, k), "topMovers", topMovers(users, false, k),
                "milestones", milestones(r.uid, users)));
    }

    /** Latest achievements; in the sub-company feeds (subcomp) a row's team and office id are its user's sub-company. */
    private Object achievements(Req r, Predicate<State.User> in, State.Group group, boolean subcomp) {
        // Unlike the board milestones, this feed applies no event-date filter: every milestone and
        // every timed past race of each member is listed.
        List<JsonObject> items = new ArrayList<>();
        for (State.User u : members(in)) {
            State.Group office = subcomp ? s.group(s.subcompanies, u.subcompanyId) : s.group(s.offices, u.officeId);
            State.Group exec = s.group(s.execs, u.execId);
            String team = office == null ? "" : office.name;
            String execName = exec == null ? "" : exec.name;
            // For sub-company feeds this is the user's sub-company id, so the officeID field names
            // the sub-company.
            String officeId = subcomp ? u.subcompanyId : u.officeId;
            // Scans all milestones once per user, so the cost grows with users times milestones.
            for (State.Milestone m : s.milestones) {
                if (!m.uid.equals(u.uid)) {
                    continue;
                }
                items.add(obj("type", "milestone", "raceName", "", "officeID", officeId, "execTeamID", u.execId, "execName", execName,
                        "typeID", m.id, "athleteid", u.uid, "fname", u.first, "lname", u.last, "Image", u.image,
                        "milestone", TrainingRoutes.milestoneImage(m.miles),
                        "date", LocalDate.parse(m.date.substring(0, 10)).format(TrainingRoutes.PRETTY), "dateRaw", m.date,
                        "team", team, "achievementText", "reached " + State.fmtMiles(m.miles) + " total miles",
                        "hi5", social.hi5Block(r.uid, u.uid, "milestone", m.id, true)));
            }
            for (State.Race x : s.races(u.uid, "past")) {
                // Races without a positive finishing time are left out, since they have no result
                // to report.
                if (x.timeSecs <= 0) {
                    continue;
                }
                items.add(obj("type", "race", "raceName", x.name, "officeID", officeId, "execTeamID", u.execId, "execName", execName,
                        "typeID", x.id, "athleteid", u.uid, "fname", u.first, "lname", u.last, "Image", u.image,
                        "milestone", "images/medals/" + x.id + ".png",
                        "date", LocalDate.parse(x.date).format(TrainingRoutes.PRETTY), "dateRaw", x.date,
                        "team", team, "achievementText", "finished " + x.name + " in " + State.fmtTime(x.timeSecs),
                        "hi5", social.hi5Block(r.uid, u.uid, "race", x.id, true)));
            }
        }
        // Newest first, by plain string comparison of dateRaw. Milestones use the full m.date
        // while races use x.date as stored, so on the same day a longer value that has a time
        // after the date sorts above a bare date, because a prefix compares smaller. Equal values
        // keep their insertion order, which runs by user and then milestones before races.
        items.sort((a, b) -> b.get("dateRaw").getAsString().compareTo(a.get("dateRaw").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject o : items) {
            list.add(o);
        }
        JsonObject resp = obj("challengeMeta", obj("challengeName", s.company.challengeName), "achievements", list);
        // Only the office, exec and subcomp feeds pass a group. The company-wide feeds pass null
        // and so send no "groups" array.
        if (group != null) {
            resp.add("groups", arr(obj("Image", group.image, "name", group.name, "id", group.id)));
        }
        return okStatus(resp);
    }
}

/*
 * Stand-in for the app's backend server, which can't be had here: challenges (types, list,
 * create, detail, cancel, join, quit, decline, invite setting, possible participants, invites by
 * id and by e-mail). Progress is computed from the participants' stored workouts.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import static stubserver.StubServer.Env;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.failSuccess;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.okSuccess;
import static stubserver.StubServer.r2;

class ChallengeRoutes {

    static final String[] ATHLETE_TYPES = {"Runner", "Walker", "Cyclist", "Swimmer", "Other"};

    private final StubServer server;
    private final State s;

    ChallengeRoutes(StubServer server) {
        this.server = server;
        this.s = server.state;
    }

    void register() {
        server.on("GET", "challenge/types", Env.RESPONSE, r -> okSuccess(obj("types", s.challengeTypes)));
        server.on("GET", "challenges", Env.RESPONSE, this::list);
        server.on("POST", "challenge", Env.RESPONSE, this::create);
        server.on("GET", "challenge/*", Env.JSON, this::get);
        server.on("DELETE", "challenge/*", Env.VOID, this::cancel);
        server.on("PUT", "challenge/*/join", Env.VOID, r -> setStatus(r, "joined"));
        server.on("PUT", "challenge/*/quit", Env.VOID, r -> setStatus(r, "quit"));
        server.on("PUT", "challenge/*/decline", Env.VOID, r -> setStatus(r, "declined"));
        server.on("PUT", "challenge/*", Env.VOID, this::inviteSetting);
        server.on("GET", "challenge/*/participants/possible", Env.RESPONSE, this::possible);
        server.on("POST", "challenge/*/participants/**", Env.RESPONSE, this::invite);
        server.on("POST", "invite", Env.JSON, this::emailInvite);
        server.on("GET", "invite/validations", Env.RESPONSE, r -> okSuccess(obj("rule", s.company.emailDomains == null ? "" : s.company.emailDomains)));
    }

    // ---- spec lookups ----

    private JsonObject type(State.Challenge c) {
        for (JsonElement t : s.challengeTypes) {
            if (t.getAsJsonObject().get("ID").getAsString().equals(c.typeID)) {
                return t.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject goalType(State.Challenge c) {
        JsonObject t = type(c);
        if (t != null) {
            for (JsonElement g : t.getAsJsonArray("goalTypes")) {
                if (g.getAsJsonObject().get("ID").getAsString().equals(c.goalTypeID)) {
                    return g.getAsJsonObject();
                }
            }
        }
        return obj("ID", c.goalTypeID, "name", "Distance", "maximum", 10000, "minimum", 1, "allowDecimal", true, "requiresDistanceUnit", true);
    }

    private String goalName(State.Challenge c) {
        return goalType(c).get("name").getAsString();
    }

    // ---- state ----

    private String status(State.Challenge c) {
        String today = s.today.format(State.DAY);
        if ("disbanded".equals(c.status)) {
            return "disbanded";
        }
        if (c.end.compareTo(today) < 0) {
            return "completed";
        }
        if (c.start.compareTo(today) > 0) {
            return "unstarted";
        }
        return "active";
    }

    private static int statusId(String name) {
        switch (name) {
            case "active":
            case "joined":
                return 1;
            case "completed":
            case "pending":
                return 2;
            case "disbanded":
            case "declined":
                return 3;
            case "unstarted":
            case "quit":
                return 4;
            default:
                return 0;
        }
    }

    private State.Participant participant(State.Challenge c, String uid) {
        for (State.Participant p : c.participants) {
            if (p.uid.equals(uid)) {
                return p;
            }
        }
        return null;
    }

    private int count(State.Challenge c, String status) {
        int n = 0;
        for (State.Participant p : c.participants) {
            if (status == null || status.equals(p.status)) {
                n++;
            }
        }
        return n;
    }

    /** The participant's progress: workouts, distance or points inside the challenge dates. */
    private double value(State.Challenge c, String uid) {
        String to = c.end.compareTo(s.today.format(State.DAY)) < 0 ? c.end : s.today.format(State.DAY);
        String goal = goalName(c);
        double v = 0;
        for (State.Log l : s.logs(uid, c.start, to)) {
            if (!c.allowedTypes.isEmpty() && !c.allowedTypes.contains(l.woid)) {
                continue;
            }
            if ("Workouts".equals(goal)) {
                v += 1;
            } else if ("Points".equals(goal)) {
                v += Math.round(l.miles * 10);
            } else {
                v += "kms".equals(c.distanceUnit) ? l.miles * 1.609344 : l.miles;
            }
        }
        return r2(v);
    }

    private String unit(State.Challenge c) {
        String goal = goalName(c);
        if ("Workouts".equals(goal)) {
            return "workouts";
        }
        if ("Points".equals(goal)) {
            return "points";
        }
        return "kms".equals(c.distanceUnit) ? "km" : "miles";
    }

    private List<State.Participant> ranked(State.Challenge c) {
        List<State.Participant> out = new ArrayList<>();
        for (State.Participant p : c.participants) {
            if ("joined".equals(p.status)) {
                out.add(p);
            }
        }
        out.sort((a, b) -> Double.compare(value(c, b.uid), value(c, a.uid)));
        return out;
    }

    private JsonObject participantJson(State.Challenge c, State.Participant p, List<State.Participant> ranked) {
        State.User u = s.user(p.uid);
        State.Group office = s.group(s.offices, u.officeId);
        double v = value(c, p.uid);
        int pos = ranked.indexOf(p) + 1;
        boolean ended = "completed".equals(status(c));
        boolean winner = ended && pos == 1 && v > 0 || (c.amount > 0 && v >= c.amount && "joined".equals(p.status));
        return obj("ID", p.id, "name", u.first + " " + u.last, "athleteID", u.uid, "imageUrl", server.base + u.image,
                "isOwner", c.owner.equals(p.uid), "status", obj("name", p.status, "ID", String.valueOf(statusId(p.status))),
                "joined", p.joined, "position", pos, "office", office == null ? "" : office.name,
                "typeIconUrl", server.base + "images/athleteTypes/" + u.athleteType.toLowerCase() + ".png",
                "isWinner", winner, "type", u.athleteType, "currentValue", v, "valueLabel", unit(c));
    }

    private JsonObject summary(State.Challenge c) {
        return obj("Image", server.base + c.image, "name", c.name, "id", c.id,
                "participants", count(c, "joined"), "totalParticipants", c.participants.size());
    }

    // ---- routes ----

    private Object list(Req r) {
        JsonArray active = new JsonArray();
        JsonArray pending = new JsonArray();
        JsonArray unstarted = new JsonArray();
        JsonArray completed = new JsonArray();
        for (State.Challenge c : s.challenges) {
            State.Participant p = participant(c, r.uid);
            String st = status(c);
            if (p == null || "disbanded".equals(st)) {
                continue;
            }
            if ("pending".equals(p.status) && !"completed".equals(st)) {
                pending.add(summary(c));
            } else if ("joined".equals(p.status)) {
                if ("unstarted".equals(st)) {
                    unstarted.add(summary(c));
                } else if ("active".equals(st)) {
                    active.add(summary(c));
                } else {
                    completed.add(summary(c));
                }
            }
        }
        return okSuccess(obj("challenges", obj("Active", active, "Pending", pending, "Unstarted", unstarted, "Completed", completed)));
    }

    private Object create(Req r) {
        JsonObject b = r.json;
        if (b == null || !b.has("name") || !b.has("typeID") || !b.has("start") || !b.has("goalTypeID")) {
            return failSuccess("name, typeID, start and goalTypeID are required");
        }
        State.Challenge c = new State.Challenge();
        c.id = s.newId();
        c.owner = r.uid;
        c.name = b.get("name").getAsString();
        c.typeID = b.get("typeID").getAsString();
        c.goalTypeID = b.get("goalTypeID").getAsString();
        if (type(c) == null) {
            return failSuccess("Unknown challenge type " + c.typeID);
        }
        try {
            c.start = LocalDate.parse(b.get("start").getAsString()).format(State.DAY);
            int minDays = Math.max(1, type(c).get("minDuration").getAsInt());
            c.end = b.has("end") ? LocalDate.parse(b.get("end").getAsString()).format(State.DAY)
                    : LocalDate.parse(c.start).plusDays(Math.max(minDays, 30)).format(State.DAY);
        } catch (Exception e) {
            return failSuccess("start and end must be yyyy-MM-dd");
        }
        if (c.end.compareTo(c.start) < 0) {
            return failSuccess("The challenge ends before it starts");
        }
        c.amount = b.has("amount") ? b.get("amount").getAsDouble() : 0;
        if (b.has("distanceUnit")) {
            c.distanceUnit = b.get("distanceUnit").getAsString();
        }
        c.openInvite = b.has("openInvite") && b.get("openInvite").getAsInt() == 1;
        if (b.has("allowedTypes")) {
            for (JsonElement e : b.getAsJsonArray("allowedTypes")) {
                c.allowedTypes.add(e.getAsString());
            }
        }
        c.created = State.now();
        c.image = "images/challenges/" + c.typeID + ".png";
        State.Participant p = new State.Participant();
        p.id = s.newId();
        p.uid = r.uid;
        p.status = "joined";
        p.joined = c.created;
        c.participants.add(p);
        s.challenges.add(c);
        return okSuccess(null);
    }

    private Object get(Req r) {
        State.Challenge c = s.challenge(r.arg(0));
        if (c == null) {
            return failSuccess("This challenge does not exist.");
        }
        List<State.Participant> ranked = ranked(c);
        JsonArray list = new JsonArray();
        for (State.Participant p : ranked) {
            list.add(participantJson(c, p, ranked));
        }
        for (State.Participant p : c.participants) {
            if (!ranked.contains(p)) {
                list.add(participantJson(c, p, ranked));
            }
        }
        State.Participant me = participant(c, r.uid);
        JsonObject self;
        if (me != null) {
            self = participantJson(c, me, ranked);
        } else {
            State.User u = s.user(r.uid);
            self = obj("ID", "", "name", u.first + " " + u.last, "athleteID", u.uid, "imageUrl", server.base + u.image, "isOwner", false,
                    "status", obj("name", "none", "ID", "0"), "joined", 0, "position", 0, "office", "", "typeIconUrl", "",
                    "isWinner", false, "type", u.athleteType, "currentValue", 0, "valueLabel", "");
        }
        JsonArray selected = new JsonArray();
        JsonObject type = type(c);
        for (JsonElement w : type.getAsJsonArray("workoutTypes")) {
            if (c.allowedTypes.isEmpty() || c.allowedTypes.contains(w.getAsJsonObject().get("ID").getAsString())) {
                selected.add(w);
            }
        }
        String st = status(c);
        long days = ChronoUnit.DAYS.between(LocalDate.parse(c.start), LocalDate.parse(c.end)) + 1;
        double mine = me == null ? 0 : value(c, r.uid);
        String unit = unit(c);
        String label = c.amount > 0 ? State.fmtMiles(c.amount) + " " + unit : "Most " + unit + " wins";
        JsonObject resp = obj("ID", c.id, "name", c.name,
                "start", State.epoch(LocalDate.parse(c.start)), "end", State.epoch(LocalDate.parse(c.end)) + 86399, "created", c.created,
                "selectedTypes", selected, "status", obj("name", st, "ID", String.valueOf(statusId(st))),
                "duration", days + " days",
                "goal", obj("type", goalType(c), "amount", c.amount, "unit", unit, "label", label, "remaining", r2(Math.max(0, c.amount - mine))),
                "type", type, "openInvite", c.openInvite, "participants", count(c, "joined"), "totalParticipants", c.participants.size(),
                "participantList", list, "self", self,
                "owner", participantJson(c, participant(c, c.owner), ranked));
        return okSuccess(resp);
    }

    private Object cancel(Req r) {
        State.Challenge c = s.challenge(r.arg(0));
        if (c == null) {
            return StubServer.Res.status(404, obj("status", "error", "message", "No such challenge"));
        }
        if (!c.owner.equals(r.uid)) {
            return StubServer.Res.status(403, obj("status", "error", "message", "Only the owner can cancel"));
        }
        c.status = "disbanded";
        return obj("status", "success");
    }

    private Object setStatus(Req r, String status) {
        State.Challenge c = s.challenge(r.arg(0));
        if (c == null || "disbanded".equals(c.status)) {
            return StubServer.Res.status(404, obj("status", "error", "message", "No such challenge"));
        }
        State.Participant p = participant(c, r.uid);
        if (p == null) {
            if (!"joined".equals(status) || !c.openInvite) {
                return StubServer.Res.status(403, obj("status", "error", "message", "Not invited"));
            }
            p = new State.Participant();
            p.id = s.newId();
            p.uid = r.uid;
            c.participants.add(p);
        }
        if ("quit".equals(status) && c.owner.equals(r.uid)) {
            return StubServer.Res.status(403, obj("status", "error", "message", "The owner cannot quit"));
        }
        p.status = status;
        if ("joined".equals(status)) {
            p.joined = State.now();
        }
        return obj("status", "success");
    }

    private Object inviteSetting(Req r) {
        State.Challenge c = s.challenge(r.arg(0));
        if (c == null) {
            return StubServer.Res.status(404, obj("status", "error", "message", "No such challenge"));
        }
        if (!c.owner.equals(r.uid)) {
            return StubServer.Res.status(403, obj("status", "error", "message", "Only the owner can change this"));
        }
        if (r.query.containsKey("openInvite")) {
            c.openInvite = "1".equals(r.query.get("openInvite"));
        }
        return obj("status", "success");
    }

    private Object possible(Req r) {
        State.Challenge c = s.challenge(r.arg(0));
        if (c == null) {
            return failSuccess("This challenge does not exist.");
        }
        String name = r.p("name").toLowerCase().trim();
        String exec = r.p("execID");
        String team = r.p("teamID");
        String type = r.p("athleteType");
        boolean followers = "1".equals(r.p("isFollower"));
        boolean following = "1".equals(r.p("isFollowing"));
        int skip = (int) TrainingRoutes.num(r.p("skip"));
        List<JsonObject> matches = new ArrayList<>();
        for (State.User u : s.users) {
            if (u.uid.equals(r.uid)) {
                continue;
            }
            if (!name.isEmpty() && !(u.first + " " + u.last).toLowerCase().contains(name)) {
                continue;
            }
            if (followers && !"following".equals(s.relation(u.uid, r.uid))) {
                continue;
            }
            if (following && !"following".equals(s.relation(r.uid, u.uid))) {
                continue;
            }
            if (!exec.isEmpty() && !exec.equals(u.execId)) {
                continue;
            }
            if (!team.isEmpty() && !team.equals(u.teamId)) {
                continue;
            }
            if (!type.isEmpty() && !type.equals(athleteTypeId(u.athleteType))) {
                continue;
            }
            State.Participant p = participant(c, u.uid);
            matches.add(obj("ID", u.uid, "imageUrl", server.base + u.image, "firstName", u.first, "lastName", u.last,
                    "location", State.location(u), "state", u.state, "city", u.city, "athleteType", u.athleteType,
                    "athleteTypeIcon", server.base + "images/athleteTypes/" + u.athleteType.toLowerCase() + ".png",
                    "alreadyInvited", p != null && ("pending".equals(p.status) || "joined".equals(p.status))));
        }
        JsonArray athletes = new JsonArray();
        for (int i = skip; i < matches.size() && i < skip + 20; i++) {
            athletes.add(matches.get(i));
        }
        JsonArray teams = new JsonArray();
        JsonArray execs = new JsonArray();
        JsonArray types = new JsonArray();
        for (State.Group g : s.teams) {
            teams.add(obj("ID", g.id, "name", g.name, "imageUrl", server.base + g.image));
        }
        for (State.Group g : s.execs) {
            execs.add(obj("ID", g.id, "name", g.name, "imageUrl", server.base + g.image));
        }
        for (String t : ATHLETE_TYPES) {
            types.add(obj("ID", athleteTypeId(t), "name", t));
        }
        return okSuccess(obj("athletes", athletes, "teams", teams, "execs", execs, "athleteTypes", types,
                "teamsLabel", "Teams", "execsLabel", "Exec teams", "totalPossible", matches.size()));
    }

    static String athleteTypeId(String type) {
        for (int i = 0; i < ATHLETE_TYPES.length; i++) {
            if (ATHLETE_TYPES[i].equalsIgnoreCase(type)) {
                return String.valueOf(i + 1);
            }
        }
        return "5";
    }

    private boolean mayInvite(State.Challenge c, String uid) {
        State.Participant p = participant(c, uid);
        return c.owner.equals(uid) || (c.openInvite && p != null && "joined".equals(p.status));
    }

    private void addInvite(State.Challenge c, String uid) {
        State.Participant p = participant(c, uid);
        if (p != null && ("joined".equals(p.status) || "pending".equals(p.status))) {
            return;
        }
        if (p == null) {
            p = new State.Participant();
            p.id = s.newId();
            p.uid = uid;
            c.participants.add(p);
        }
        p.status = "pending";
        p.joined = 0;
    }

    /** The ids arrive as "a/b/c", several path segments. */
    private Object invite(Req r) {
        State.Challenge c = s.challenge(r.arg(0));
        if (c == null || !"active,unstarted".contains(status(c))) {
            return failSuccess("This challenge is not open.");
        }
        if (!mayInvite(c, r.uid)) {
            return failSuccess("Only the owner can invite to this challenge.");
        }
        int added = 0;
        for (String id : r.arg(1).split("/")) {
            String uid = id.trim();
            if (uid.isEmpty() || uid.equals(r.uid) || s.user(uid) == null) {
                continue;
            }
            addInvite(c, uid);
            added++;
        }
        return added > 0 ? okSuccess(null) : failSuccess("No known athletes to invite.");
    }

    private Object emailInvite(Req r) {
        String email = r.p("email").trim();
        State.Challenge c = s.challenge(r.p("challengeID"));
        // No challenge (the settings page's invite) invites to the app itself.
        if (c == null && !r.p("challengeID").isEmpty()) {
            return obj("success", false, "error", "This challenge does not exist.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return obj("success", false, "error", "Please enter a valid e-mail address.");
        }
        String rule = s.company.emailDomains == null ? "" : s.company.emailDomains;
        if (!rule.isEmpty()) {
            String domain = email.substring(email.indexOf('@') + 1).toLowerCase();
            boolean ok = false;
            for (String d : rule.split("\\|")) {
                if (domain.equals(d.trim().toLowerCase())) {
                    ok = true;
                }
            }
            if (!ok) {
                return obj("success", false, "error", "Invites can only go to addresses at " + rule.replace("|", ", ") + ".");
            }
        }
        if (c != null && !mayInvite(c, r.uid)) {
            return obj("success", false, "error", "Only the owner can invite to this challenge.");
        }
        State.EmailInvite inv = new State.EmailInvite();
        inv.uid = r.uid;
        inv.email = email;
        inv.challengeID = c == null ? "" : c.id;
        inv.at = State.now();
        s.emailInvites.add(inv);
        State.User known = s.userByEmail(email);
        if (c != null && known != null && !known.uid.equals(r.uid)) {
            addInvite(c, known.uid);
        }
        return obj("success", true);
    }
}

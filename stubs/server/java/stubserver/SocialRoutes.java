/*
 * Stand-in for the app's backend server, which can't be had here: social routes (followers
 * summary, follow/unfollow/approve/ignore, notifications and requests, high-fives).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static stubserver.StubServer.Env;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.failStatus;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.okStatus;

class SocialRoutes {

    private final StubServer server;
    private final State s;

    SocialRoutes(StubServer server) {
        this.server = server;
        this.s = server.state;
    }

    void register() {
        server.on("GET", "followers/summary/*", Env.LEGACY_JSON, this::summary);
        server.on("POST", "follow/*", Env.VOID, this::follow);
        server.on("DELETE", "unfollow/*", Env.VOID, this::unfollow);
        server.on("PUT", "followers/approve/*", Env.VOID, this::approve);
        server.on("PUT", "followers/ignore/*", Env.VOID, this::ignore);
        server.on("GET", "notifications/user", Env.LEGACY_JSON, this::notifications);
        server.on("PUT", "notifications/*", Env.LEGACY_JSON, this::markRead);
        server.on("PUT", "movecoachapi/v3/user/hi5", Env.LEGACY_JSON, this::hi5);
    }

    // ---- followers ----

    JsonObject followUser(String uid, String follow, String requestDate) {
        State.User u = s.user(uid);
        return obj("ID", u.uid, "imageUrl", u.image, "firstName", u.first, "lastName", u.last,
                "location", State.location(u), "state", u.state, "city", u.city,
                "requestDate", requestDate == null ? "" : requestDate, "follow", follow);
    }

    private Object summary(Req r) {
        String id = r.arg(0);
        if (s.user(id) == null) {
            return failStatus(404, "This athlete does not exist.", "Not found");
        }
        JsonArray followers = new JsonArray();
        JsonArray following = new JsonArray();
        JsonArray pending = new JsonArray();
        Set<String> followerIds = new HashSet<>();
        Set<String> followingIds = new HashSet<>();
        for (State.Follow f : s.follows) {
            if (f.to.equals(id) && "following".equals(f.state)) {
                followers.add(followUser(f.from, s.relation(id, f.from), ""));
                followerIds.add(f.from);
            }
            if (f.to.equals(id) && "pending".equals(f.state)) {
                pending.add(followUser(f.from, "pending", f.date));
            }
            if (f.from.equals(id)) {
                following.add(followUser(f.to, f.state, "pending".equals(f.state) ? f.date : ""));
                followingIds.add(f.to);
            }
        }
        JsonArray removedFollowers = new JsonArray();
        JsonArray removedFollowing = new JsonArray();
        Set<String> seenA = new HashSet<>();
        Set<String> seenB = new HashSet<>();
        long last = 0;
        for (State.Removal x : s.removals) {
            last = Math.max(last, x.at);
            if (x.to.equals(id) && !followerIds.contains(x.from) && seenA.add(x.from)) {
                removedFollowers.add(followUser(x.from, "notfollowing", ""));
            }
            if (x.from.equals(id) && !followingIds.contains(x.to) && seenB.add(x.to)) {
                removedFollowing.add(followUser(x.to, "notfollowing", ""));
            }
        }
        return okStatus(obj("followers", followers, "removedFollowers", removedFollowers, "following", following,
                "removedFollowing", removedFollowing, "pending", pending, "lastModified", String.valueOf(Math.max(last, State.now()))));
    }

    private Object follow(Req r) {
        String to = r.arg(0);
        if (s.user(to) == null || to.equals(r.uid)) {
            return StubServer.Res.status(404, obj("status", "error", "message", "No such athlete"));
        }
        if (s.follow(r.uid, to) == null) {
            State.Follow f = new State.Follow();
            f.id = s.newId();
            f.from = r.uid;
            f.to = to;
            f.state = "pending";
            f.date = s.today.format(State.DAY);
            s.follows.add(f);
        }
        return obj("status", "success");
    }

    private void drop(String from, String to) {
        State.Follow f = s.follow(from, to);
        if (f == null) {
            return;
        }
        s.follows.remove(f);
        State.Removal x = new State.Removal();
        x.from = from;
        x.to = to;
        x.at = State.now();
        s.removals.add(x);
    }

    private Object unfollow(Req r) {
        drop(r.uid, r.arg(0));
        return obj("status", "success");
    }

    private Object approve(Req r) {
        State.Follow f = s.follow(r.arg(0), r.uid);
        if (f == null) {
            return StubServer.Res.status(404, obj("status", "error", "message", "No such request"));
        }
        if (!"following".equals(f.state)) {
            f.state = "following";
            State.User me = s.user(r.uid);
            s.note(f.from, r.uid, "followApproved", "Request approved", me.first + " " + me.last + " approved your follow request.", r.uid);
        }
        return obj("status", "success");
    }

    private Object ignore(Req r) {
        State.Follow f = s.follow(r.arg(0), r.uid);
        if (f != null && "pending".equals(f.state)) {
            drop(f.from, f.to);
        }
        return obj("status", "success");
    }

    // ---- notifications and requests ----

    private Object notifications(Req r) {
        if ("2".equals(r.query.get("includeActionable"))) {
            return requests(r);
        }
        boolean challenges = "1".equals(r.query.get("includeChallenges"));
        materializeChallengeEnds();
        List<State.Note> mine = new ArrayList<>();
        for (State.Note n : s.notifications) {
            if (!n.recipient.equals(r.uid) || n.isDeleted == 1) {
                continue;
            }
            if (!challenges && n.type.startsWith("challenge")) {
                continue;
            }
            mine.add(n);
        }
        mine.sort((a, b) -> Long.compare(b.date, a.date));
        JsonArray messages = new JsonArray();
        long last = 0;
        for (State.Note n : mine) {
            last = Math.max(last, n.date);
            State.User sender = s.user(n.sender);
            boolean challenge = n.type.startsWith("challenge");
            State.Challenge c = challenge ? s.challenge(n.recordID) : null;
            String image = challenge ? (c == null ? "" : server.base + c.image) : sender == null ? "" : sender.image;
            JsonObject o = obj("ID", Integer.parseInt(n.id), "message", n.message, "messageDate", n.date, "modified", "1",
                    "recipientID", n.recipient, "senderID", n.sender, "imageUrl", image, "statusID", "1", "title", n.title,
                    "type", n.type, "viewed", n.viewed, "recordID", n.recordID, "isDeleted", n.isDeleted);
            if ("hi5".equals(n.type) || "milestoneHi5".equals(n.type)) {
                o.add("hi5", hi5Block(r.uid, n.recipient, "hi5".equals(n.type) ? "race" : "milestone", n.recordID, false));
            }
            messages.add(o);
        }
        return okStatus(obj("messages", messages, "lastModified", String.valueOf(last)));
    }

    /** A challenge that has ended gives each joined participant one "challengeEnded" notification. */
    private void materializeChallengeEnds() {
        String today = s.today.format(State.DAY);
        for (State.Challenge c : s.challenges) {
            if (c.endNoticed || c.end == null || c.end.compareTo(today) >= 0 || "disbanded".equals(c.status)) {
                continue;
            }
            c.endNoticed = true;
            for (State.Participant p : c.participants) {
                if (!"joined".equals(p.status)) {
                    continue;
                }
                State.Note n = s.note(p.uid, c.owner, "challengeEnded", c.name, "The challenge " + c.name + " has ended.", c.id);
                n.date = State.epoch(LocalDate.parse(c.end).plusDays(1));
            }
        }
    }

    private Object requests(Req r) {
        JsonArray messages = new JsonArray();
        for (State.Follow f : s.follows) {
            if (!f.to.equals(r.uid) || !"pending".equals(f.state)) {
                continue;
            }
            State.User u = s.user(f.from);
            messages.add(obj("ID", Integer.parseInt(f.id), "message", u.first + " " + u.last + " wants to follow you.",
                    "messageDate", State.epoch(LocalDate.parse(f.date)) + 12 * 3600, "modified", "1", "recipientID", r.uid,
                    "senderID", f.from, "imageUrl", u.image, "statusID", "1", "title", "Follow request",
                    "type", "followRequest", "viewed", 0, "recordID", f.id, "isDeleted", 0));
        }
        for (State.Challenge c : s.challenges) {
            if ("disbanded".equals(c.status) || c.end.compareTo(s.today.format(State.DAY)) < 0) {
                continue;
            }
            for (State.Participant p : c.participants) {
                if (!p.uid.equals(r.uid) || !"pending".equals(p.status)) {
                    continue;
                }
                State.User owner = s.user(c.owner);
                messages.add(obj("ID", Integer.parseInt(p.id), "message", owner.first + " " + owner.last + " invited you to " + c.name + ".",
                        "messageDate", c.created, "modified", "1", "recipientID", r.uid,
                        "senderID", c.owner, "imageUrl", server.base + c.image, "statusID", "1", "title", "Challenge invite",
                        "type", "challengeInvite", "viewed", 0, "recordID", c.id, "isDeleted", 0));
            }
        }
        return okStatus(obj("messages", messages, "lastModified", String.valueOf(State.now())));
    }

    private Object markRead(Req r) {
        for (State.Note n : s.notifications) {
            if (n.id.equals(r.arg(0)) && n.recipient.equals(r.uid)) {
                n.viewed = 1;
                return okStatus(obj("ID", Integer.parseInt(n.id), "viewed", 1));
            }
        }
        return failStatus(404, "No such notification.", "Not found");
    }

    // ---- high-fives ----

    /**
     * The hi5 block of an achievement as the viewer sees it. The leaderboard/achievement lists use
     * athleteid/fname/lname/Image/Location keys, the notifications ID/firstName/lastName/imageUrl/location.
     */
    JsonObject hi5Block(String viewer, String athleteid, String type, String typeID, boolean boardKeys) {
        JsonArray list = new JsonArray();
        int iLike = 0;
        for (State.Hi5 h : s.hi5s) {
            if (!h.athleteid.equals(athleteid) || !h.type.equals(type) || !h.typeID.equals(typeID)) {
                continue;
            }
            if (h.liker.equals(viewer)) {
                iLike = 1;
            }
            State.User u = s.user(h.liker);
            String follow = s.relation(viewer, u.uid);
            list.add(boardKeys
                    ? obj("athleteid", u.uid, "fname", u.first, "lname", u.last, "Image", u.image, "follow", follow, "Location", State.location(u))
                    : obj("ID", u.uid, "firstName", u.first, "lastName", u.last, "imageUrl", u.image, "follow", follow, "location", State.location(u)));
        }
        return obj("iLike", iLike, "count", list.size(), "list", list);
    }

    private Object hi5(Req r) {
        String athleteid = r.p("athleteid");
        String type = r.p("type");
        String typeID = r.p("typeID");
        if (s.user(athleteid) == null || (!"race".equals(type) && !"milestone".equals(type)) || typeID.isEmpty()) {
            return failStatus(400, "athleteid, type (race|milestone) and typeID are required.", "High five failed");
        }
        boolean unlike = "1".equals(r.p("unlike"));
        State.Hi5 mine = null;
        for (State.Hi5 h : s.hi5s) {
            if (h.liker.equals(r.uid) && h.athleteid.equals(athleteid) && h.type.equals(type) && h.typeID.equals(typeID)) {
                mine = h;
            }
        }
        String noteType = "race".equals(type) ? "hi5" : "milestoneHi5";
        State.Note note = null;
        for (State.Note n : s.notifications) {
            if (n.recipient.equals(athleteid) && n.type.equals(noteType) && n.recordID.equals(typeID)) {
                note = n;
            }
        }
        if (unlike) {
            if (mine != null) {
                s.hi5s.remove(mine);
            }
        } else if (mine == null) {
            mine = new State.Hi5();
            mine.liker = r.uid;
            mine.athleteid = athleteid;
            mine.type = type;
            mine.typeID = typeID;
            mine.at = State.now();
            s.hi5s.add(mine);
        }
        int count = 0;
        String lastName = "";
        String lastLiker = null;
        for (State.Hi5 h : s.hi5s) {
            if (h.athleteid.equals(athleteid) && h.type.equals(type) && h.typeID.equals(typeID)) {
                count++;
                lastName = s.user(h.liker).first;
                lastLiker = h.liker;
            }
        }
        if (!athleteid.equals(r.uid)) {
            if (count == 0 && note != null) {
                note.isDeleted = 1;
            } else if (count > 0) {
                if (note == null) {
                    note = s.note(athleteid, r.uid, noteType, "High five", "", typeID);
                }
                note.isDeleted = 0;
                note.message = lastName + (count > 1 ? " and " + (count - 1) + " other" + (count > 2 ? "s" : "") : "")
                        + " high-fived your " + ("race".equals(type) ? "race" : "milestone") + ".";
                note.sender = lastLiker;
                if (!unlike) {
                    note.viewed = 0;
                    note.date = State.now();
                }
            }
        }
        return obj("status", "success", "response", hi5Block(r.uid, athleteid, type, typeID, true));
    }
}

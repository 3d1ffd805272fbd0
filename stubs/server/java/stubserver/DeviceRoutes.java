/*
 * Stand-in for the app's backend server, which can't be had here: device routes (push token
 * register/deregister, step counter and Google Fit registration and step uploads), usage log,
 * subscription state and product lists. A store receipt (POST iap) can only be checked by the
 * store, so this stand-in always refuses it: no purchase is ever activated here.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

import static stubserver.StubServer.Env;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.failSuccess;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.okSuccess;

class DeviceRoutes {

    private final StubServer server;
    private final State s;

    DeviceRoutes(StubServer server) {
        this.server = server;
        this.s = server.state;
    }

    void register() {
        server.on("POST", "push", Env.RESPONSE, this::registerPush);
        server.on("DELETE", "push", Env.NONE, this::deregisterPush);
        server.on("GET", "android/sync", Env.RESPONSE, r -> okSuccess(obj("active", s.user(r.uid).stepCounter)));
        server.on("PUT", "android/sync", Env.RESPONSE, r -> {
            s.user(r.uid).stepCounter = true;
            return okSuccess(obj("active", true));
        });
        server.on("DELETE", "android/sync", Env.RESPONSE, r -> {
            s.user(r.uid).stepCounter = false;
            return okSuccess(obj("active", false));
        });
        server.on("POST", "android/sync/steps", Env.RESPONSE, this::stepCounterData);
        server.on("GET", "googlefit/sync", Env.RESPONSE, r -> okSuccess(obj("active", s.user(r.uid).googleFit)));
        server.on("POST", "googlefit/sync/steps", Env.RESPONSE, this::googleFitData);
        server.on("GET", "subscription", Env.RESPONSE, r -> okSuccess(subscription(s.user(r.uid))));
        server.on("POST", "iap", Env.RESPONSE, r -> failSuccess("The purchase could not be verified."));
        server.on("DELETE", "iap", Env.RESPONSE, r -> failSuccess("There is no verified purchase to cancel."));
        server.on("GET", "iap.json", Env.NONE, r -> s.products);
        server.on("GET", "iap-android-myRunPlan.json", Env.NONE, r -> s.runPlanProducts);
        server.on("POST", "usage", Env.LEGACY_JSON, this::usage);
    }

    private Object registerPush(Req r) {
        JsonObject b = r.json;
        if (b == null || !b.has("deviceToken") || b.get("deviceToken").getAsString().isEmpty()) {
            return failSuccess("deviceToken is required");
        }
        String token = b.get("deviceToken").getAsString();
        String pkg = b.has("packageName") ? b.get("packageName").getAsString() : "";
        s.devices.removeIf(d -> d.deviceToken.equals(token));
        State.Device d = new State.Device();
        d.uid = r.uid;
        d.deviceToken = token;
        d.packageName = pkg;
        s.devices.add(d);
        return okSuccess(obj("deviceToken", token, "packageName", pkg));
    }

    /** Sent at logout, maybe with no token and no Bearer header: removes what it can name. */
    private Object deregisterPush(Req r) {
        String token = r.query.get("deviceToken");
        String pkg = r.query.get("packageName");
        int before = s.devices.size();
        s.devices.removeIf(d -> (token != null && d.deviceToken.equals(token))
                || (token == null && r.uid != null && d.uid.equals(r.uid) && (pkg == null || pkg.equals(d.packageName))));
        return obj("status", "success", "removed", before - s.devices.size());
    }

    private Object stepCounterData(Req r) {
        if (r.json == null || !r.json.has("data") || !r.json.get("data").isJsonArray()) {
            return failSuccess("data is required");
        }
        int n = 0;
        for (JsonElement e : r.json.getAsJsonArray("data")) {
            JsonObject o = e.getAsJsonObject();
            State.StepSample x = new State.StepSample();
            x.uid = r.uid;
            x.steps = o.get("steps").getAsLong();
            x.when = o.get("when").getAsLong();
            x.sensorTime = o.has("sensorTime") ? o.get("sensorTime").getAsLong() : 0;
            s.stepSamples.add(x);
            n++;
        }
        s.checkMilestones(r.uid);
        return okSuccess(obj("stored", n));
    }

    private Object googleFitData(Req r) {
        if (r.json == null || !r.json.has("data") || !r.json.get("data").isJsonArray()) {
            return failSuccess("data is required");
        }
        Map<String, Long> days = s.fitSteps.get(r.uid);
        if (days == null) {
            days = new HashMap<>();
            s.fitSteps.put(r.uid, days);
        }
        for (JsonElement e : r.json.getAsJsonArray("data")) {
            JsonObject o = e.getAsJsonObject();
            long when = o.get("date").getAsLong();
            String day = LocalDateTime.ofEpochSecond(when / 1000, 0, ZoneOffset.UTC).toLocalDate().format(State.DAY);
            days.put(day, (long) TrainingRoutes.num(o.get("stepCount").getAsString()));
        }
        s.checkMilestones(r.uid);
        return okSuccess(null);
    }

    /** Paid subscription if the user has one, else the trial: sign-up date plus the trial days. */
    static JsonObject subscription(State.User u, State s) {
        if (u.subscription != null) {
            boolean expired = LocalDate.parse(u.subscription.expiresOn).isBefore(LocalDate.now());
            return obj("expiresOn", u.subscription.expiresOn, "trial", false, "subscriptionName", u.subscription.name, "expired", expired);
        }
        LocalDate end = LocalDate.parse(u.signupDate).plusDays(s.trialDays);
        return obj("expiresOn", end.format(State.DAY), "trial", true, "subscriptionName", "Free trial",
                "expired", !LocalDate.now().isBefore(end));
    }

    private JsonObject subscription(State.User u) {
        return subscription(u, s);
    }

    private Object usage(Req r) {
        Map<String, String> entry = new HashMap<>();
        entry.put("uid", r.uid);
        entry.put("screen", r.p("action"));
        entry.put("source", r.p("source"));
        entry.put("at", String.valueOf(State.now()));
        s.usage.add(entry);
        return obj("status", "success", "response", obj("logged", s.usage.size()));
    }
}

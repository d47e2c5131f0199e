#!/usr/bin/env python3
"""Stand-in for the IPTV provider's server (an Xtream-style panel): player_api.php, xmltv.php, get.php,
the play URLs, the api/ routes on the same host, and the counting, fault-injecting server that
--conn-check talks to (/stats, /mode/<m>, /reset, /panel/<file>, /live/<name>).
Every answer is computed from stubs/data/*.json and the request; media come from stubs/media.sh.
Usage: python3 stubs/provider.py PORT [--no-bundle]   (--no-bundle: no api/player-bundle, so the
program syncs through the per-category player_api.php calls)"""
import base64
import calendar
import gzip
import itertools
import json
import os
import re
import select
import socket
import struct
import subprocess
import sys
import threading
import time
import zlib
from xml.sax.saxutils import escape, quoteattr

import stubcommon as sc

NO_BUNDLE = "--no-bundle" in sys.argv
START = int(time.time())
FILES = {"mp4": ("movie.mp4", "video/mp4", 30), "mkv": ("film10.mkv", "video/x-matroska", 600),
         "ts": ("archive.ts", "video/mp2t", 120)}     # what media.sh makes, with its length in seconds
SIZES = {"SD": (720, 576, 1500), "HD": (1280, 720, 3500), "FHD": (1920, 1080, 6000), "4K": (3840, 2160, 15000)}
TYPES = {".png": "image/png", ".ts": "video/mp2t", ".mp4": "video/mp4", ".mkv": "video/x-matroska",
         ".m3u8": "application/vnd.apple.mpegurl", ".bin": "application/octet-stream"}
REASONS = {458: "Too Many Connections", 509: "Bandwidth Limit Exceeded"}
PACE, BURST = 256 * 1024, 1024 * 1024   # counted films: bytes/s after a first burst, so a stream stays open


def cat():
    return sc.data("catalogue")


def img(base, rel):
    return f"{base}/media/{rel}"


def find(kind, sid):
    return next((x for x in cat()[kind] if str(x["id"]) == str(sid)), None)


def cat_name(kind, cid):
    return next((c["name"] for c in cat()["categories"][kind] if c["id"] == cid), "")


def episodes(s):
    """The episodes of series s: id = series*1000 + season*100 + number."""
    for season, titles in s["seasons"].items():
        for n, title in enumerate(titles, 1):
            yield int(season), n, s["id"] * 1000 + int(season) * 100 + n, title


def find_episode(eid):
    return next(((s, e) for s in cat()["series"] for e in episodes(s) if str(e[2]) == eid), None)


def stream_name(sid):
    x = find("live", sid) or find("vod", sid)
    return x["name"] if x else None


def programmes(epg, t0, t1):
    """Programmes of guide channel epg overlapping [t0, t1): (start, stop, title, description); each
    channel repeats its shows in fixed slots, so now, next, tomorrow and the past always exist."""
    g = sc.data("guide")["channels"].get(epg or "")
    if not g:
        return []
    slot, shows = g["minutes"] * 60, g["shows"]
    return [(k * slot, (k + 1) * slot, *shows[k % len(shows)]) for k in range(t0 // slot, -(-t1 // slot))]


def guide_from(s, now):
    """Start of the guide kept for live stream s: its archive window, else the guide's past days."""
    return now - 86400 * (s.get("archive_days") or sc.data("guide")["past_days"])


def b64(t):
    return base64.b64encode(t.encode()).decode()


def primaries():
    return [s for s in cat()["live"] if not s.get("backup_of")]


# ---- player_api.php rows -------------------------------------------------------------------------

def live_row(s, base):
    r = {"num": cat()["live"].index(s) + 1, "name": s["name"], "stream_id": s["id"], "stream_icon": img(base, s["icon"]),
         "category_id": str(s["cat"]), "tv_archive": 1 if s.get("archive_days") else 0,
         "tv_archive_duration": s.get("archive_days", 0), "quality": s.get("quality", ""), "fps": s.get("fps", 0),
         "is_adult": s.get("adult", 0), "audio_channels": s.get("audio_channels", 2)}
    if s.get("epg"):
        r["epg_channel_id"] = s["epg"]
    if s.get("backup_of"):
        r["backup_of"] = s["backup_of"]
    return r


VERSION_KEYS = ("vg", "lg", "vq", "vp")


def vod_row(v, base):
    r = {"num": cat()["vod"].index(v) + 1, "name": v["name"], "stream_id": v["id"], "stream_icon": img(base, v["icon"]),
         "category_id": str(v["cat"]), "container_extension": v["ext"], "is_adult": v.get("adult", 0),
         "plot": v["plot"], "year": str(v["year"]), "rating": v["rating"], "genre": v["genre"], "vr": v.get("vr", 0)}
    r.update({k: v[k] for k in VERSION_KEYS if k in v})
    return r


def series_row(s, base):
    r = {"num": cat()["series"].index(s) + 1, "name": s["name"], "series_id": s["id"], "cover": img(base, s["cover"]),
         "category_id": str(s["cat"]), "plot": s["plot"], "year": str(s["year"]), "rating": s["rating"],
         "genre": s["genre"], "vr": s.get("vr", 0)}
    r.update({k: s[k] for k in VERSION_KEYS if k in s})
    return r


def meta(x, base, kind):
    """The info block of get_vod_info / get_series_info / tmdb-lookup for item x."""
    pic = img(base, x.get("icon") or x.get("cover"))
    m = {"name": x["name"], "plot": x["plot"], "genre": x["genre"], "rating": x["rating"], "backdrop": pic,
         "releasedate": f"{x['year']}-01-01", "year": str(x["year"]), "director": x["director"], "info_lang": "en",
         "cast_list": [{"name": n, "character": c} for n, c in x.get("cast", [])],
         "youtube_trailer": base + x["trailer"] if x.get("trailer") else ""}
    key = "stream_id" if kind == "vod" else "series_id"
    m["similar"] = [{key: o["id"], "name": o["name"], "cover": img(base, o.get("icon") or o.get("cover")),
                     "rating": o["rating"], "year": str(o["year"])}
                    for o in cat()[kind] if o["id"] != x["id"] and (not x.get("vg") or o.get("vg") != x["vg"])]
    if kind == "vod":
        m["movie_image"], m["duration"] = pic, time.strftime("%H:%M:%S", time.gmtime(FILES[x["ext"]][2]))
    else:
        m["cover"] = pic
    return m


def search_hit(x, kind, base):
    if kind == "series":
        return {"series_id": x["id"], "name": x["name"], "cover": img(base, x["cover"]), "is_adult": x.get("adult", 0),
                "category_name": cat_name(kind, x["cat"]), "category_id": str(x["cat"])}
    return {"stream_id": x["id"], "name": x["name"], "stream_icon": img(base, x["icon"]), "quality": x.get("quality", ""),
            "fps": x.get("fps", 0), "is_adult": x.get("adult", 0), "category_name": cat_name(kind, x["cat"]),
            "category_id": str(x["cat"])}


def player_api(q, a, base, now):
    act, cid = q.get("action"), q.get("category_id")

    def in_cat(x):
        return not cid or str(x["cat"]) == cid

    lim = int(q.get("limit") or 4)
    if act in ("get_live_categories", "get_vod_categories", "get_series_categories"):
        kind = act[4:-11]
        return [{"category_id": str(c["id"]), "category_name": c["name"], "parent_id": 0} for c in cat()["categories"][kind]]
    if act == "get_live_streams":
        return [live_row(s, base) for s in cat()["live"] if in_cat(s)]
    if act == "get_vod_streams":
        return [vod_row(v, base) for v in cat()["vod"] if in_cat(v)]
    if act == "get_series":
        return [series_row(s, base) for s in cat()["series"] if in_cat(s)]
    if act == "get_vod_info":
        v = find("vod", q.get("vod_id"))
        return v and {"info": meta(v, base, "vod"),
                      "movie_data": {"stream_id": v["id"], "name": v["name"], "container_extension": v["ext"],
                                     "category_id": str(v["cat"])}} or {}
    if act == "get_series_info":
        s = find("series", q.get("series_id"))
        if not s:
            return {}
        eps = {}
        for season, n, eid, title in episodes(s):
            eps.setdefault(str(season), []).append({
                "id": str(eid), "episode_num": n, "title": f"{s['name']} - S{season:02d}E{n:02d} - {title}",
                "real_title": title, "container_extension": "mp4", "season": season,
                "info": {"movie_image": img(base, s["cover"]), "duration": "00:00:30", "plot": f"{title}."}})
        return {"info": meta(s, base, "series"), "episodes": eps}
    if act in ("get_short_epg", "get_catchup_epg"):
        s = find("live", q.get("stream_id"))
        if not s:
            return {"epg_listings": []}
        if act == "get_short_epg":
            ps = programmes(s.get("epg"), now, now + 2 * 86400)[:lim]
        else:
            ps = programmes(s.get("epg"), guide_from(s, now), now)[-lim:] if s.get("archive_days") else []
        return {"epg_listings": [{"id": f"{s['id']}-{st}", "epg_id": s.get("epg", ""), "title": b64(t),
                                  "description": b64(d), "start_timestamp": str(st), "stop_timestamp": str(sp),
                                  "now_playing": int(st <= now < sp)} for st, sp, t, d in ps]}
    if act == "get_category_epg":
        hours = int(q.get("hours") or 6)
        return {"epg": {str(s["id"]): [{"start": st, "stop": sp, "title": t}
                                       for st, sp, t, _ in programmes(s["epg"], now, now + hours * 3600)]
                        for s in primaries() if s.get("epg") and in_cat(s)}}
    if act == "get_search":
        terms = q.get("query", "").lower().split()
        typ = {"movie": "vod"}.get(q.get("type"), q.get("type"))
        out = {"live": [], "vod": [], "series": []}
        for kind in out:
            if terms and typ in (None, "", kind):
                out[kind] = [search_hit(x, kind, base) for x in cat()[kind]
                             if not x.get("backup_of") and all(t in x["name"].lower() for t in terms)][:50]
        return out
    if act == "get_epg_search":
        qq = q.get("query", "").strip().lower()
        hits = [] if len(qq) < 2 else sorted(
            ({"stream_id": s["id"], "name": s["name"], "stream_icon": img(base, s["icon"]), "title": t, "start": st,
              "stop": sp, "now_playing": int(st <= now < sp), "tv_archive": 1 if s.get("archive_days") else 0,
              "is_adult": s.get("adult", 0), "category_id": str(s["cat"])}
             for s in primaries() for st, sp, t, _ in
             programmes(s.get("epg"), guide_from(s, now) if s.get("archive_days") else now, now + 86400) if qq in t.lower()),
            key=lambda h: h["start"])[:50]
        return {"results": hits}
    if act == "get_stream_sources":
        s = find("live", q.get("stream_id"))
        srcs = [s] + [b for b in cat()["live"] if b.get("backup_of") == s["id"]] if s else []
        return {"stream_id": int(q.get("stream_id") or 0), "sources": [
            {"src_id": x["id"], "is_primary": x is s, "status": "ok", "width": SIZES[x["quality"]][0],
             "height": SIZES[x["quality"]][1], "fps": x["fps"], "quality": x["quality"],
             "bitrate_kbps": SIZES[x["quality"]][2], "label": f"{x['quality']} {x['fps']}", "channel": x["name"]}
            for x in srcs]}
    return None


def handshake(a, port, now):
    if not a:
        return {"user_info": {"auth": 0}}
    with LOCK:
        cons = len(state(a)["sessions"])
    return {"user_info": {"username": a["username"], "password": a["password"], "message": "", "auth": 1,
                          "status": a["status"], "exp_date": str(sc.exp_date(a)), "is_trial": "0",
                          "active_cons": str(cons), "created_at": str(START), "max_connections": str(a["max_connections"]),
                          "allowed_output_formats": ["m3u8", "ts"]},
            "server_info": {"url": "127.0.0.1", "port": str(port), "server_protocol": "http", "timezone": "UTC",
                            "timestamp_now": now, "time_now": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(now))}}


# ---- api/ routes -------------------------------------------------------------------------------------

def bundle(a, base):
    """api/player-bundle: NDJSON, one object a line (read by LocalDb.importBundle)."""
    yield {"t": "meta", "dl": a.get("downloads", 1)}
    for kind in ("live", "vod", "series"):
        for i, c in enumerate(cat()["categories"][kind]):
            yield {"t": "cat", "kind": kind, "id": c["id"], "name": c["name"], "sort": i}
    for s in primaries():
        r = live_row(s, base)
        r.update(t="live", cat_id=s["cat"])
        backups = [b["id"] for b in cat()["live"] if b.get("backup_of") == s["id"]]
        if backups:
            r["srcs"] = [{"src_id": b} for b in backups]
        yield r
    for kind, row, key in (("vod", vod_row, "stream_id"), ("series", series_row, "series_id")):
        for x in cat()[kind]:
            r = {k: v for k, v in row(x, base).items() if k not in ("plot", "year", "rating", "genre", "cover")}
            r.update(t=kind, cat_id=x["cat"], **({"icon": img(base, x["cover"])} if kind == "series" else {}))
            yield r
            yield {"t": "detail", "kind": kind, "id": x["id"], "plot": x["plot"], "year": x["year"],
                   "rating": x["rating"], "genre": x["genre"]}


def sports(base, now, teams):
    sp = sc.data("sports")

    def event(e):
        r = {k: v for k, v in e.items() if k not in ("start_min", "dur_min", "channels")}
        r["start"] = now // 60 * 60 + e["start_min"] * 60
        r["end"] = r["start"] + e["dur_min"] * 60
        s = find("live", e.get("stream_id"))
        if s:
            r.update(channel=s["name"], channel_logo=img(base, s["icon"]))
        if e.get("channels"):
            r["channels"] = [{"stream_id": c} for c in e["channels"]]
        return r

    wanted = {t.lower() for t in teams}
    return {"now": now, "sports": sp["sports"],
            "leagues": [dict(lg, logo=img(base, lg["logo"])) for lg in sp["leagues"]],
            "events": [event(e) for e in sp["events"]],
            "team_events": [event(e) for e in sp["team_events"]
                            if {e["home"]["name"].lower(), e["away"]["name"].lower()} & wanted]}


def title_of(e):
    return e.get("title") or f"{e['home']['name']} vs {e['away']['name']}"


def norm(t):
    return re.sub(r"[^a-z0-9]+", " ", re.sub(r"\(\d{4}\)|#\d+", "", t.lower())).strip()


STATE, LOCK, IDS = {}, threading.Lock(), itertools.count(1)
APP_KEYS = {"viewers": ("viewer_key",), "docs": ("viewer_key", "kind"),
            "progress": ("viewer_key", "item_key"), "favourites": ("viewer_key", "item_key")}


def state(a):
    """What the device services keep in memory for one account."""
    return STATE.setdefault(a["username"], {"sessions": {}, "cards": {}, "logs": [], "reports": [],
                                            "app": {"rev": 0, **{k: {} for k in APP_KEYS}}})


def app_sync(st, text):
    try:
        sent = json.loads(text or "{}")
    except ValueError:
        return {"ok": False, "error": "state is not JSON"}
    app, changed, now = st["app"], 0, int(time.time())
    for part, keys in APP_KEYS.items():
        for row in sent.get(part) or []:
            if not isinstance(row, dict):
                continue
            k = tuple(str(row.get(x, "")) for x in keys)
            old = app[part].get(k)
            if old is None or {**old, "updated_at": 0} != {**row, "updated_at": 0}:
                app[part][k] = {**row, "updated_at": now}
                changed += 1
    app["rev"] += 1 if changed else 0
    return {"ok": True, "changed": changed, "rev": app["rev"], **{p: list(app[p].values()) for p in APP_KEYS}}


def all_devices(st, a, this):
    now = int(time.time())
    codes = {c["code"] for c in st["cards"].values()}
    cards = []
    for c in st["cards"].values():
        d = {k: c[k] for k in ("id", "name", "model", "kind", "on", "last_seen")}
        d["open"] = now - c["last_seen"] < 90
        play = next((x for x in st["sessions"].values() if x["device"] == c["code"] and x.get("stream_name")), None)
        if play:
            d["playing"] = {"session_id": play["id"], "stream": play["stream_name"]}
        if c.get("command"):
            d["command"] = c["command"]
        cards.append(d)
    used = sum(c["on"] for c in st["cards"].values())
    return {"ok": True, "devices": cards, "old_apps": [], "can_add": used < a["max_connections"], "busy": False,
            "this_device": this["id"] if this else 0, "max_connections": a["max_connections"],
            "browsers": [{"session_id": x["id"], "stream": x.get("stream_name", ""), "name": x["device"], "ip": x["ip"],
                          "last_seen": x["last_seen"], "app": True}
                         for x in st["sessions"].values() if x["device"] not in codes]}


def device_api(route, q, a, ip, ua):
    """The account's device services: heartbeat, sessions, device cards, app state, logs, play reports."""
    st, now = state(a), int(time.time())
    if route == "heartbeat":
        dev = q.get("device") or ip
        x = next((x for x in st["sessions"].values() if x["device"] == dev), None)
        if not x:
            x = {"id": next(IDS), "ip": ip, "device": dev, "user_agent": ua, "source": "app", "started_at": now}
            st["sessions"][x["id"]] = x
        x["last_seen"] = now
        x.pop("stream_name", None)
        name = stream_name(q.get("stream_id"))
        if name:
            x["stream_name"] = name
        return {"ok": True}
    if route == "watch-stop":
        for k in [k for k, x in st["sessions"].items() if x["ip"] == ip]:
            del st["sessions"][k]
        return {"ok": True}
    if route == "my-devices":
        return {"ok": True, "devices": list(st["sessions"].values()), "max_connections": a["max_connections"], "this_ip": ip}
    if route == "my-devices/kick":
        gone = st["sessions"].pop(int(q.get("session_id") or 0), None)
        return {"ok": True} if gone else {"ok": False, "error": "no such session"}
    code = q.get("device_code", "")
    this = next((c for c in st["cards"].values() if code and c["code"] == code), None)
    if route == "my-devices/all":
        if code and not this:
            used = sum(c["on"] for c in st["cards"].values())
            this = {"id": next(IDS), "code": code, "name": f"Desktop {code[:6]}", "model": "desktop", "kind": "windows",
                    "on": used < a["max_connections"]}
            st["cards"][this["id"]] = this
        if this:
            this["last_seen"] = now
        return all_devices(st, a, this)
    if route == "my-devices/action":
        c, act = st["cards"].get(int(q.get("device_id") or 0)), q.get("action")
        if not c:
            return 404, {"ok": False, "error": "unknown device"}
        if act == "add" and not c["on"] and not all_devices(st, a, this)["can_add"]:
            return 409, {"ok": False, "error": "every line of this login is in use"}
        if act not in ("add", "remove", "reload", "stop", "forget"):
            return 400, {"ok": False, "error": f"unknown action {act}"}
        if act == "forget":
            del st["cards"][c["id"]]
        else:
            c["on"] = {"add": True, "remove": False}.get(act, c["on"])
            c["command"] = {"kind": act, "state": "done", "at": now}
        if act == "stop":
            for k in [k for k, x in st["sessions"].items() if x["device"] == c["code"]]:
                del st["sessions"][k]
        return all_devices(st, a, this if this and this["id"] in st["cards"] else None)
    if route == "app-state/sync":
        return app_sync(st, q.get("state"))
    if route == "app-state/meta":
        return {"ok": True, "rev": st["app"]["rev"]}
    if route == "player-logs":
        st["logs"].append({"at": now, "body": q.get("body", ""), "meta": q.get("meta", "")})
        return {"ok": True, "support_id": f"STUB-{a['username'].upper()}-{len(st['logs'])}"}
    if route == "play-report":
        st["reports"].append({k: q.get(k) for k in ("stream_id", "result", "reason", "width", "height", "fps", "form", "how")})
        return {"ok": True}
    return None


# ---- the counting, fault-injecting server of --conn-check ----------------------------------------------

class C:
    """Counters since the last /reset, and the mode: normal|up (serve), dead (no answer at all), drop (cut
    every open stream and refuse new ones with 458), refuse<NNN> (refuse every request with status NNN),
    slow (serve, and send the films' and episodes' play files at PACE after BURST, so a download takes a while)."""
    lock = threading.Lock()
    mode = "normal"
    requests = refused = active = peak = sockets = socket_peak = 0
    streams = set()     # connections of the streams being sent, cut at once by /mode/drop


def bump(name, d, conn=None):
    with C.lock:
        setattr(C, name, getattr(C, name) + d)
        if conn:
            (C.streams.add if d > 0 else C.streams.discard)(conn)
        C.peak, C.socket_peak = max(C.peak, C.active), max(C.socket_peak, C.sockets)


def stats():
    return {k: getattr(C, k) for k in ("requests", "peak", "socket_peak", "refused", "active", "sockets", "mode")}


class Provider(sc.Handler):
    tag = "provider"
    counted_socket = False

    def finish(self):
        try:
            super().finish()
        finally:
            if self.counted_socket:
                bump("sockets", -1)

    def handle_route(self):
        r, q, now, base = self.route, self.q, int(time.time()), self.base()
        parts = r.strip("/").split("/")
        if r == "/player_api.php":
            a = sc.account(q.get("username"), q.get("password"))
            if not q.get("action"):
                return self.json(handshake(a, self.server.server_port, now))
            if not a:
                return self.json({"user_info": {"auth": 0}}, 401)
            out = player_api(q, a, base, now)
            return self.json(out) if out is not None else self.json({"error": f"unknown action {q['action']}"}, 400)
        if r in ("/xmltv.php", "/get.php"):
            a = sc.account(q.get("username"), q.get("password"))
            if not a:
                return self.send(401, "bad credentials\n")
            return self.xmltv(base, now) if r == "/xmltv.php" else self.m3u(a, base)
        if parts[0] == "api" and len(parts) > 1:
            return self.api("/".join(parts[1:]), q, base, now)
        if parts[0] in ("live", "movie", "series") and len(parts) == 4 or parts[0] == "timeshift" and len(parts) == 6:
            return self.play(parts, now)
        if parts[0] == "media" and len(parts) > 1:
            return self.media("/".join(parts[1:]))
        if r in ("/stats", "/reset") or parts[0] == "mode" and len(parts) == 2:
            return self.control(r, parts)
        if parts[0] in ("panel", "live") and len(parts) == 2:
            return self.counted(parts)
        self.send(404, "not found\n")

    # -- play URLs
    def play(self, parts, now):
        kind, u, p, leaf = parts[0], parts[1], parts[2], parts[-1]
        if not sc.account(u, p):
            return self.send(401, "bad credentials\n")
        sid, _, ext = leaf.partition(".")
        if kind == "live":
            s = find("live", sid)
            src = self.q.get("src")
            if not s or src and src not in {str(x["id"]) for x in cat()["live"] if s["id"] in (x["id"], x.get("backup_of"))}:
                return self.send(404, "unknown stream\n")
            return self.hls() if ext == "m3u8" else self.live()
        if kind == "timeshift":
            s, when = find("live", sid), parts[4]
            try:
                t = calendar.timegm(time.strptime(when, "%Y-%m-%d:%H-%M"))
            except ValueError:
                return self.send(400, "bad start\n")
            if not s or not s.get("archive_days") or not guide_from(s, now) <= t <= now or not parts[3].isdigit():
                return self.send(404, "no archive for this stream and time\n")
            ext = "ts"
        elif kind == "movie":
            v = find("vod", sid)
            if not v:
                return self.send(404, "unknown stream\n")
            ext = v["ext"]
        elif not find_episode(sid):
            return self.send(404, "unknown episode\n")
        name, ctype, _ = FILES.get(ext, FILES["mp4"])
        if C.mode != "slow" or kind == "timeshift":
            return self.send_file(os.path.join(sc.MEDIA, name), ctype)
        head = self.file_head(os.path.join(sc.MEDIA, name), ctype)
        if head and self.method == "HEAD":
            head[0].close()
        elif head:
            with head[0] as f:
                sent, left, t0 = 0, head[1], time.monotonic()
                while left > 0 and (chunk := f.read(min(65536, left))):
                    self.wfile.write(chunk)
                    sent, left = sent + len(chunk), left - len(chunk)
                    wait = (sent - BURST) / PACE - (time.monotonic() - t0)
                    if wait > 0 and self.peer_gone(wait):
                        return

    def live(self, abort=lambda: False):
        """An endless MPEG-TS: media/live.ts looped by ffmpeg in real time (timestamps keep counting)."""
        path = os.path.join(sc.MEDIA, "live.ts")
        if not os.path.isfile(path):
            return self.send(404, "no media (run stubs/media.sh)\n")
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        if self.method == "HEAD":
            return
        ff = subprocess.Popen(["ffmpeg", "-hide_banner", "-loglevel", "error", "-re", "-stream_loop", "-1", "-i", path,
                               "-c", "copy", "-f", "mpegts", "pipe:1"], stdout=subprocess.PIPE, stdin=subprocess.DEVNULL)
        try:
            while True:
                chunk = ff.stdout.read1(65536)
                if not chunk:
                    break
                if abort():
                    return self.rst()
                self.wfile.write(chunk)
        finally:
            ff.kill()
            ff.wait()

    def hls(self):
        """A live HLS window over media/hls (AES-128 segments, one IV for all), one new 2 s segment every 2 s,
        each under its own URI (the media file plus its sequence number)."""
        try:
            with open(os.path.join(sc.MEDIA, "hls", "index.m3u8")) as f:
                lines = f.read().splitlines()
        except OSError:
            return self.send(404, "no media (run stubs/media.sh)\n")
        key = next(l for l in lines if l.startswith("#EXT-X-KEY"))
        segs = [(lines[i], lines[i + 1]) for i, l in enumerate(lines) if l.startswith("#EXTINF")]
        n, last = len(segs), int(time.time() // 2)
        first = last - 4
        out = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:2", f"#EXT-X-MEDIA-SEQUENCE:{first}",
               f"#EXT-X-DISCONTINUITY-SEQUENCE:{-(-first // n)}", key]
        for i in range(first, last + 1):
            inf, uri = segs[i % n]
            out += (["#EXT-X-DISCONTINUITY"] if i % n == 0 else []) + [inf, f"{uri}?seq={i}"]
        self.send(200, "\n".join(out) + "\n", "application/vnd.apple.mpegurl")

    def media(self, rel):
        path = os.path.normpath(os.path.join(sc.MEDIA, rel))
        if not path.startswith(sc.MEDIA + os.sep):
            return self.send(404, "not found\n")
        self.send_file(path, TYPES.get(os.path.splitext(path)[1], "application/octet-stream"))

    # -- feeds
    def xmltv(self, base, now):
        days, lite = int(self.q.get("days") or 2), self.q.get("lite") == "1"
        x = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="stubs/provider.py">']
        chans = {s["epg"]: s for s in primaries() if s.get("epg")}
        for epg, s in chans.items():
            x.append(f'<channel id={quoteattr(epg)}><display-name>{escape(s["name"])}</display-name>'
                     f'<icon src={quoteattr(img(base, s["icon"]))}/></channel>')

        def ts(t):
            return time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
        for epg, s in chans.items():
            for st, sp, t, d in programmes(epg, guide_from(s, now), now + days * 86400):
                desc = "" if lite else f'<desc lang="en">{escape(d)}</desc>'
                x.append(f'<programme start="{ts(st)}" stop="{ts(sp)}" channel={quoteattr(epg)}><title lang="en">'
                         f'{escape(t)}</title>{desc}</programme>')
        body, hdr = ("\n".join(x) + "\n</tv>\n").encode(), []
        if "gzip" in self.headers.get("Accept-Encoding", ""):
            body, hdr = gzip.compress(body), [("Content-Encoding", "gzip")]
        self.send(200, body, "application/xml; charset=utf-8", hdr)

    def m3u(self, a, base):
        u, p, plus = a["username"], a["password"], self.q.get("type", "m3u_plus") == "m3u_plus"
        ext = "m3u8" if self.q.get("output") in ("m3u8", "hls") else "ts"
        out = [f'#EXTM3U url-tvg="{base}/xmltv.php?username={u}&password={p}"' if plus else "#EXTM3U"]

        def entry(name, icon, group, url, tvg=""):
            attrs = f' tvg-id="{tvg}" tvg-name="{name}" tvg-logo="{icon}" group-title="{group}"' if plus else ""
            out.extend([f"#EXTINF:-1{attrs},{name}", url])
        for s in primaries():
            entry(s["name"], img(base, s["icon"]), cat_name("live", s["cat"]), f"{base}/live/{u}/{p}/{s['id']}.{ext}",
                  s.get("epg", ""))
        for v in cat()["vod"]:
            entry(v["name"], img(base, v["icon"]), cat_name("vod", v["cat"]), f"{base}/movie/{u}/{p}/{v['id']}.{v['ext']}")
        for s in cat()["series"]:
            for season, n, eid, _ in episodes(s):
                entry(f"{s['name']} S{season:02d} E{n:02d}", img(base, s["cover"]), cat_name("series", s["cat"]),
                      f"{base}/series/{u}/{p}/{eid}.mp4")
        self.send(200, "\n".join(out) + "\n", "audio/x-mpegurl")

    # -- api/
    def api(self, route, q, base, now):
        if route == "activate-code":
            return self.json(sc.activate(q.get("code"), base))
        if route == "app-version":
            return self.json({"ok": True, **sc.data("accounts")["app_version"]})
        a = sc.account(q.get("username"), q.get("password"))
        if not a:
            return self.json({"ok": False, "error": "bad credentials"}, 401)
        if route in ("player-bundle/meta", "player-bundle") and NO_BUNDLE:
            return self.json({"ok": False, "error": "no bundle on this server"}, 404)
        if route == "player-bundle/meta":
            ent = json.dumps(a, sort_keys=True).encode()
            return self.json({"ok": True, "catalog_version": sc.version("catalogue"), "fresh": True,
                              "entitlement_version": zlib.crc32(ent), "built_at": START,
                              "dl": a.get("downloads", 1)})
        if route == "player-bundle":
            body = "".join(json.dumps(x, ensure_ascii=False) + "\n" for x in bundle(a, base))
            return self.send(200, body, "application/x-ndjson; charset=utf-8")
        if route == "branding":
            return self.json({"ok": True, "brand": sc.brand(a, base)} if a.get("brand") else {"ok": False})
        if route in ("sports", "sports-now"):
            data = sports(base, now, json.loads(q.get("teams") or "[]"))
            if route == "sports":
                return self.json(data)
            live = [e for e in data["events"] if e["start"] <= now < e["end"]]
            lg = {x["key"]: x["label"] for x in data["leagues"]}
            return self.json({"events": [{"stream_id": e["stream_id"], "channel": e.get("channel", ""), "title": title_of(e),
                                          "league": lg.get(e.get("league"), ""), "logo": e.get("channel_logo")} for e in live]})
        if route == "popular":
            series = q.get("type") == "series"
            items = sorted(cat()["series" if series else "vod"], key=lambda x: -x.get("views", 0))
            return self.json({"ok": True, "items": [
                {"series_id": x["id"], "name": x["name"], "category_id": str(x["cat"]), "cover": img(base, x["cover"])}
                if series else {"stream_id": x["id"], "name": x["name"], "category_id": str(x["cat"]),
                                "cover": img(base, x["icon"]), "stream_icon": img(base, x["icon"])} for x in items]})
        if route == "tmdb-lookup":
            kind = "series" if q.get("type") in ("series", "tv") else "vod"
            x = next((x for x in cat()[kind] if norm(x["name"]) == norm(q.get("title", ""))), None)
            return self.json({"ok": True, "meta": meta(x, base, kind)} if x else {"ok": False})
        with LOCK:
            out = device_api(route, q, a, self.client_address[0], self.headers.get("User-Agent", ""))
        if out is None:
            return self.json({"ok": False, "error": "no such route"}, 404)
        code, out = out if isinstance(out, tuple) else (200, out)
        self.json(out, code)

    # -- the counting server
    def control(self, r, parts):
        if parts[0] == "mode":
            m = parts[1]
            if m not in ("normal", "up", "dead", "drop", "slow") and not re.fullmatch(r"refuse\d{3}", m):
                return self.json({"ok": False, "error": f"unknown mode {m}"}, 400)
            C.mode = m
            self.log_message("mode %s", m)
            with C.lock:
                cut = list(C.streams) if m == "drop" else []
            for conn in cut:
                try:
                    conn.setsockopt(socket.SOL_SOCKET, socket.SO_LINGER, struct.pack("ii", 1, 0))
                    conn.shutdown(socket.SHUT_RDWR)
                except OSError:
                    pass
        elif r == "/reset":
            with C.lock:
                C.requests = C.refused = 0
                C.peak, C.socket_peak = C.active, C.sockets
            self.log_message("reset: %s", self.headers.get("X-Note", ""))
        self.json({"ok": True, **stats()})

    def counted(self, parts):
        if not self.counted_socket:
            self.counted_socket = True
            bump("sockets", 1)
        bump("requests", 1)
        mode = C.mode
        if mode == "dead":
            self.close_connection = True
            return
        code = 458 if mode == "drop" else int(mode[6:]) if mode.startswith("refuse") else 0
        if code:
            bump("refused", 1)
            return self.send(code, "connection refused by the stand-in\n", message=REASONS.get(code, "Refused"))
        path = os.path.join(sc.MEDIA, parts[1])
        if parts[0] == "live" or not os.path.isfile(path) and parts[1].startswith("live"):
            bump("active", 1, self.connection)
            try:
                return self.live(abort=lambda: C.mode == "drop")
            finally:
                bump("active", -1, self.connection)
        head = self.file_head(path, TYPES.get(os.path.splitext(path)[1], "application/octet-stream"))
        if not head or self.method == "HEAD":
            return head and head[0].close()
        f, left = head
        bump("active", 1, self.connection)
        try:
            with f:
                sent, t0 = 0, time.monotonic()
                while left > 0:
                    if C.mode == "drop":
                        return self.rst()
                    chunk = f.read(min(65536, left))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    sent, left = sent + len(chunk), left - len(chunk)
                    wait = (sent - BURST) / PACE - (time.monotonic() - t0)
                    if wait > 0 and self.peer_gone(wait):
                        return
        finally:
            bump("active", -1, self.connection)

    def peer_gone(self, wait):
        """Waits, returning True as soon as the player closes the connection."""
        if select.select([self.connection], [], [], wait)[0]:
            try:
                if not self.connection.recv(1, socket.MSG_PEEK):
                    self.close_connection = True
                    return True
            except OSError:
                self.close_connection = True
                return True
            time.sleep(wait)
        return False

    def rst(self):
        self.connection.setsockopt(socket.SOL_SOCKET, socket.SO_LINGER, struct.pack("ii", 1, 0))
        self.close_connection = True


if __name__ == "__main__":
    sc.serve(Provider, int(sys.argv[1]))

#!/usr/bin/env python3
"""Stand-in for the OpenSubtitles REST API v1 (GET subtitles, POST download), over HTTPS on 127.0.0.1;
the program reaches it through IXTATO_OPENSUBTITLES=https://localhost:PORT/api/v1/.
It searches the .srt files of stubs/subs/, named <title-slug>[_<year>]_tmdb<id>[_s<NN>e<NN>].<lang>.srt
(for an episode the id is the series' TMDB id), and counts downloads per Api-Key (406 once QUOTA is used).
Usage: python3 stubs/opensubs.py PORT CERTDIR [QUOTA=5]"""
import os
import re
import sys
import zlib

import stubcommon as sc

SUBS = os.path.join(sc.HERE, "subs")
NAME = re.compile(r"(?P<slug>[a-z0-9-]+)(?:_(?P<year>\d{4}))?_tmdb(?P<tmdb>\d+)(?:_s(?P<s>\d+)e(?P<e>\d+))?\.(?P<lang>[a-z]{2})\.srt")
QUOTA = int(sys.argv[3]) if len(sys.argv) > 3 else 5
USED, FETCHED = {}, {}   # downloads per Api-Key; downloads per file


def files():
    for name in sorted(os.listdir(SUBS)):
        m = NAME.fullmatch(name)
        if m:
            yield zlib.crc32(name.encode()) & 0x7FFFFFFF, name, m


def release(m):
    """A readable release name: "Stub Street S01E01", "Big Buck Stub 2008"."""
    words = [w.capitalize() for w in m["slug"].split("-")] + [m["year"] or ""]
    return " ".join(w for w in words if w) + (f" S{int(m['s']):02d}E{int(m['e']):02d}" if m["s"] else "")


def num(v):
    return int(v) if v not in (None, "") else None


class OpenSubs(sc.Handler):
    tag = "opensubtitles"

    def handle_route(self):
        r, q = self.route, self.q
        if r.startswith("/file/") and self.method == "GET":
            hit = next((n for i, n, _ in files() if r == f"/file/{i}/{n}"), None)
            return self.send_file(os.path.join(SUBS, hit), "application/x-subrip") if hit else self.send(404, "no such file\n")
        key = self.headers.get("Api-Key", "").strip()
        if not key:
            return self.json({"message": "You cannot consume this service: send your Api-Key header"}, 401)
        if r == "/api/v1/subtitles" and self.method == "GET":
            return self.search(q)
        if r == "/api/v1/download" and self.method == "POST":
            fid = num(str(self.js.get("file_id", "")))
            hit = next((n for i, n, _ in files() if i == fid), None)
            if not hit:
                return self.json({"message": "Invalid file_id"}, 404)
            used = USED.get(key, 0)
            if used >= QUOTA:
                return self.json({"requests": used, "remaining": 0,
                                  "message": f"You have downloaded your allowed {QUOTA} subtitles for 24h"}, 406)
            USED[key], FETCHED[hit] = used + 1, FETCHED.get(hit, 0) + 1
            return self.json({"link": f"https://{self.headers.get('Host')}/file/{fid}/{hit}", "file_name": hit,
                              "requests": used + 1, "remaining": QUOTA - used - 1,
                              "message": "Your quota will be renewed in 24 hours"})
        self.json({"message": "no such route"}, 404)

    def search(self, q):
        parent, tmdb, words = num(q.get("parent_tmdb_id")), num(q.get("tmdb_id")), q.get("query", "").lower().split()
        if parent is None and tmdb is None and not words:
            return self.json({"message": "give query, tmdb_id or parent_tmdb_id"}, 400)
        langs = {x.strip().lower() for x in q.get("languages", "").split(",") if x.strip()}
        season, episode, year = num(q.get("season_number")), num(q.get("episode_number")), num(q.get("year"))
        out = []
        for fid, name, m in files():
            slug, ep = m["slug"].split("-"), m["s"] is not None
            if (langs and m["lang"] not in langs
                    or parent is not None and (not ep or int(m["tmdb"]) != parent)
                    or tmdb is not None and parent is None and (ep or int(m["tmdb"]) != tmdb)
                    or words and not all(re.sub(r"[^a-z0-9]", "", w) in slug for w in words)
                    or season is not None and (not ep or int(m["s"]) != season)
                    or episode is not None and (not ep or int(m["e"]) != episode)
                    or year is not None and m["year"] and int(m["year"]) != year):
                continue
            out.append({"id": str(fid), "type": "subtitle", "attributes": {
                "language": m["lang"], "release": release(m), "download_count": FETCHED.get(name, 0),
                "ratings": 0.0, "from_trusted": True, "hearing_impaired": False,
                "files": [{"file_id": fid, "file_name": name}]}})
        self.json({"total_count": len(out), "total_pages": 1, "page": 1, "data": out})


if __name__ == "__main__":
    sc.serve(OpenSubs, int(sys.argv[1]), sys.argv[2])

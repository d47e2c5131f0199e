"""Shared parts of the stand-in servers in stubs/ (provider.py, panel.py, opensubs.py): the request
handler base (no-store replies, query/form/JSON parameters, HTTP Range), the data files in stubs/data/
and the activation-code answer both the provider and the panel stand-in give."""
import json
import os
import re
import ssl
import sys
import time
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, "media")
_cache = {}


def data(name):
    """A data file of stubs/data/, read again whenever it changes on disk."""
    path = os.path.join(HERE, "data", name + ".json")
    mtime = os.path.getmtime(path)
    hit = _cache.get(name)
    if not hit or hit[0] != mtime:
        with open(path, "rb") as f:
            raw = f.read()
        hit = _cache[name] = (mtime, json.loads(raw), zlib.crc32(raw))
    return hit[1]


def version(name):
    """CRC-32 of a data file's bytes: changes whenever the file does."""
    data(name)
    return _cache[name][2]


def account(user, password):
    """The account with these credentials, or None."""
    return next((a for a in data("accounts")["accounts"]
                 if a["username"] == user and a["password"] == password), None)


def exp_date(acct):
    """The account's expiry in epoch seconds, counted in whole days from today."""
    day = int(time.time()) // 86400 * 86400
    return day + 86400 * (1 + int(acct.get("exp_days", 30)))


def activate(code, base):
    """The api/activate-code answer: a catalogue code becomes a ConnectionProfile on the provider at base."""
    c = next((c for c in data("accounts")["codes"] if c["code"] == (code or "").strip().upper()), None)
    a = c and next((a for a in data("accounts")["accounts"] if a["username"] == c["username"]), None)
    if not a:
        return {"ok": False, "error": "Unknown activation code"}
    auth = urllib.parse.urlencode({"username": a["username"], "password": a["password"]})
    prof = {"label": c.get("label", a["username"]), "host": base, "xtream_base": base,
            "username": a["username"], "password": a["password"],
            "player_api_url": f"{base}/player_api.php?{auth}",
            "m3u_url": f"{base}/get.php?{auth}&type=m3u_plus&output=ts",
            "xmltv_url": f"{base}/xmltv.php?{auth}", "expires_at": str(exp_date(a))}
    if a.get("brand"):
        prof["brand"] = brand(a, base)
    return {"ok": True, "profile": prof}


def brand(acct, base):
    b = dict(acct["brand"])
    if b.get("logo_url") and "://" not in b["logo_url"]:
        b["logo_url"] = f"{base}/media/{b['logo_url']}"
    return b


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    tag = "stub"

    def log_message(self, fmt, *args):
        sys.stdout.write(f"[{self.tag}] {time.strftime('%H:%M:%S')} {fmt % args}\n")
        sys.stdout.flush()

    def end_headers(self):
        self.send_header("Cache-Control", "no-store")
        super().end_headers()

    def do_GET(self):
        self._dispatch("GET")

    def do_POST(self):
        self._dispatch("POST")

    def do_HEAD(self):
        self._dispatch("HEAD")

    def _dispatch(self, method):
        u = urllib.parse.urlsplit(self.path)
        self.method, self.route = method, urllib.parse.unquote(u.path)
        self.q = dict(urllib.parse.parse_qsl(u.query, keep_blank_values=True))
        n = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(n) if n else b""
        self.js = {}
        ctype = self.headers.get("Content-Type", "")
        if "x-www-form-urlencoded" in ctype:
            self.q.update(urllib.parse.parse_qsl(self.body.decode("utf-8", "replace"), keep_blank_values=True))
        elif "json" in ctype and self.body:
            try:
                self.js = json.loads(self.body)
            except ValueError:
                return self.json({"ok": False, "error": "bad JSON body", "message": "bad JSON body"}, 400)
        try:
            self.handle_route()
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True

    def handle_route(self):
        raise NotImplementedError

    def base(self):
        return "http://" + self.headers.get("Host", f"127.0.0.1:{self.server.server_port}")

    def send(self, code, body=b"", ctype="text/plain; charset=utf-8", headers=(), message=None):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code, message)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.method != "HEAD":
            self.wfile.write(body)

    def json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")

    def file_head(self, path, ctype):
        """Sends the status line and headers for path, honouring Range. Returns (file, length) with the
        file at the first byte to send, or None when the reply (404/416) is complete."""
        if not os.path.isfile(path):
            self.send(404, "no such media (run stubs/media.sh)\n")
            return None
        size = os.path.getsize(path)
        start, end, code = 0, size - 1, 200
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", (self.headers.get("Range") or "").strip())
        if m and (m[1] or m[2]):
            if m[1]:
                start, end = int(m[1]), min(int(m[2]) if m[2] else size - 1, size - 1)
            else:
                start = max(0, size - int(m[2]))
            if start >= size or start > end:
                self.send(416, headers=[("Content-Range", f"bytes */{size}")])
                return None
            code = 206
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("Last-Modified", self.date_time_string(int(os.path.getmtime(path))))
        if code == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        self.end_headers()
        f = open(path, "rb")
        f.seek(start)
        return f, end - start + 1

    def send_file(self, path, ctype):
        head = self.file_head(path, ctype)
        if head and self.method != "HEAD":
            with head[0] as f:
                left = head[1]
                while left > 0:
                    chunk = f.read(min(65536, left))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    left -= len(chunk)
        elif head:
            head[0].close()


def serve(handler, port, certdir=None):
    """Serves handler on 127.0.0.1:port until killed; over TLS with certdir/cert.pem + key.pem when given."""
    srv = ThreadingHTTPServer(("127.0.0.1", port), handler)
    srv.daemon_threads = True
    if certdir:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(os.path.join(certdir, "cert.pem"), os.path.join(certdir, "key.pem"))
        srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    scheme = "https://localhost" if certdir else "http://127.0.0.1"
    print(f"[{handler.tag}] listening on {scheme}:{port}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

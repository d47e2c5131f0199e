#!/usr/bin/env python3
"""Stand-in for the maker's panel host (BuildConfig.DEFAULT_PANEL_HOST, set with IXTATO_PANEL), over
HTTPS on 127.0.0.1. It holds no key, signs nothing and issues no licence: every licence and device
route (api/player/...) is refused with an error status and an error body. api/app-version answers that
no newer version exists, api/player-error accepts the report, and api/activate-code redeems the
catalogue's codes into profiles on the provider stand-in.
Usage: python3 stubs/panel.py PORT CERTDIR PROVIDER_URL   (CERTDIR holds cert.pem and key.pem)"""
import json
import sys

import stubcommon as sc

REFUSED = ("api/player/pubkey", "api/player/device/hello", "api/player/device/sync", "api/player/device/inbox",
           "api/player/device/pending", "api/player/device/checkin", "api/player/source-check",
           "api/player/login", "api/player/devices")


class Panel(sc.Handler):
    tag = "panel"
    provider = ""
    reports = []

    def handle_route(self):
        r = self.route.strip("/")
        if r in REFUSED:
            self.log_message("refused %s (this stand-in issues no licence)", r)
            return self.json({"ok": False, "error": "The licence service is not available on this stand-in"}, 403)
        if r == "api/app-version":
            return self.json({"ok": True, **sc.data("accounts")["app_version"]})
        if r == "api/player-error" and self.method == "POST":
            self.reports.append(self.js)
            self.log_message("player-error report %d: %s", len(self.reports), json.dumps(self.js)[:300])
            return self.json({"ok": True})
        if r == "api/activate-code" and self.method == "POST":
            return self.json(sc.activate(self.q.get("code"), self.provider))
        self.json({"ok": False, "error": "no such route"}, 404)


if __name__ == "__main__":
    Panel.provider = sys.argv[3].rstrip("/")
    sc.serve(Panel, int(sys.argv[1]), sys.argv[2])

#!/usr/bin/env python3
"""Local stand-in for the Cirva chat server that the app talks to (not the real server).

Serves, on 127.0.0.1 only, the paths the app calls: the messenger page with its csrf-token
meta tag, a login form that sets the session cookie, the POST endpoints (call end, call place,
thread and group send, heartbeat), the update info with a small APK file, and plain HTML for
every other page the app opens. Each POST needs the session cookie (else 401) and that
session's X-CSRF-TOKEN (else 419); what was posted is kept in memory, printed as one log line
and listed by GET /__log. Settings: --port (or CIRVA_STUB_PORT, default 8765, the port in
capacitor.config.json) and --version-code (or CIRVA_STUB_VERSION, default 2) for the release
that /chat/app-update offers.
"""
import argparse
import html
import io
import json
import os
import re
import secrets
import sys
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SESSIONS = {}  # session cookie -> csrf token
LOG = []
LOCK = threading.Lock()
COOKIE = "cirva_session"
POSTS = re.compile(r"^/chat/(calls/[^/]+/end|call-place|heartbeat|\d{1,12}/send|groups/\d{1,12}/send)$")
VERSION_CODE = 2


def apk_bytes():
    """A small zip in the form of an APK; enough for a download with progress."""
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_STORED) as z:
        z.writestr("AndroidManifest.xml", "stub")
        z.writestr("classes.dex", os.urandom(200_000))
    return buffer.getvalue()


APK = apk_bytes()


class Handler(BaseHTTPRequestHandler):
    def session(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == COOKIE and value in SESSIONS:
                return value
        return None

    def send(self, code, body, kind="text/html; charset=utf-8", headers=()):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def page(self, title, text, extra=""):
        self.send(200, "<!doctype html><html><head><meta charset='utf-8'>%s<title>%s</title></head>"
                       "<body><h1>%s</h1><p>%s</p></body></html>"
                  % (extra, html.escape(title), html.escape(title), html.escape(text)))

    def do_GET(self):
        url = urlsplit(self.path)
        session = self.session()
        if url.path == "/__log":
            with LOCK:
                return self.send(200, json.dumps(LOG), "application/json")
        if url.path == "/cirva-messenger/login":
            return self.send(200, "<!doctype html><html><head><meta charset='utf-8'><title>Masuk</title></head>"
                                  "<body><div class='logo'>Cirva</div><h1>Cirva</h1>"
                                  "<form method='post' action='/cirva-messenger/login'>"
                                  "<input name='email'><input name='password' type='password'>"
                                  "<button>Masuk</button></form></body></html>")
        if session is None and url.path != "/chat/app-update/cirvame.apk":
            return self.send(302, "", headers=[("Location", "/cirva-messenger/login")])
        if url.path == "/chat/app-update":
            return self.send(200, json.dumps({
                "version_code": VERSION_CODE, "version_name": "1.%d" % VERSION_CODE,
                "notes": "Rilis uji dari server lokal.", "apk_url": "/chat/app-update/cirvame.apk"}),
                "application/json")
        if url.path == "/chat/app-update/cirvame.apk":
            return self.send(200, APK, "application/vnd.android.package-archive")
        if url.path.startswith("/chat/app-update/"):
            return self.send(404, "tidak ada")
        query = parse_qs(url.query)
        asked = ", ".join("%s=%s" % (k, v[0]) for k, v in sorted(query.items()))
        self.page("Cirva " + url.path, "Halaman " + url.path + (" (" + asked + ")" if asked else ""),
                  "<meta name=\"csrf-token\" content=\"%s\">" % SESSIONS[session])

    def do_POST(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace")
        if url.path == "/cirva-messenger/login":
            session = secrets.token_hex(16)
            SESSIONS[session] = secrets.token_hex(16)
            return self.send(302, "", headers=[("Location", "/cirva-messenger"),
                                               ("Set-Cookie", "%s=%s; Path=/" % (COOKIE, session))])
        session = self.session()
        if not POSTS.match(url.path):
            code = 404
        elif session is None:
            code = 401
        elif self.headers.get("X-CSRF-TOKEN") != SESSIONS[session]:
            code = 419
        else:
            code = 200
        entry = {"path": url.path, "status": code, "body": body}
        with LOCK:
            LOG.append(entry)
        print("POST %s %d %s" % (url.path, code, body), flush=True)
        self.send(code, json.dumps({"ok": code == 200}), "application/json")

    def log_message(self, fmt, *args):
        pass


def main():
    global VERSION_CODE
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("CIRVA_STUB_PORT", "8765")))
    parser.add_argument("--version-code", type=int,
                        default=int(os.environ.get("CIRVA_STUB_VERSION", "2")))
    args = parser.parse_args()
    VERSION_CODE = args.version_code
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("cirva stub on http://127.0.0.1:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()

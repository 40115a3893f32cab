#!/usr/bin/env python3
"""Stand-in for the RayaTrack tracking server (MainActivity.BASE, https://tracker.example), which can't be had here.
Serves HTTPS on 127.0.0.1:443 with a self-signed certificate for tracker.example and localhost that it makes at start
in stubs/tls/, beside trust.p12 (password changeit) for the app's JVM. Accounts: stubs/accounts.json, e-mail -> password.
Keeps sessions, devices, photos and points in memory; prints a line for each point and photo."""
import json, os, re, secrets, ssl, subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = os.path.join(HERE, "tls")
LIMIT = 512 * 1024  # largest body taken; a photo above it gets 413
accounts = json.load(open(os.path.join(HERE, "accounts.json")))
user_ids = {email: i + 1 for i, email in enumerate(accounts)}
sessions = {}  # access token -> e-mail
devices = {}  # device id -> {"user", "app_uid", "name", "token"}
photos = {}  # ("user" | "device", id) -> data URL
points = []


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj=None):
        body = json.dumps(obj or {}).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:] if auth.startswith("Bearer ") else None

    def do_GET(self):
        email = sessions.get(self.bearer())
        if self.path != "/api/me":
            return self.reply(404)
        if email is None:
            return self.reply(401)
        self.reply(200, {"id": user_ids[email], "email": email})

    def do_POST(self):
        size = int(self.headers.get("Content-Length", 0))
        raw = self.rfile.read(size)
        if size > LIMIT:
            return self.reply(413)
        body = json.loads(raw or b"{}")
        if self.path == "/api/auth/login":
            email = body.get("email")
            if email not in accounts or accounts[email] != body.get("password"):
                return self.reply(401)
            token = secrets.token_hex(16)
            sessions[token] = email
            return self.reply(200, {"access_token": token})
        if self.path == "/api/track/location":
            device = next((i for i, d in devices.items() if d["token"] == self.bearer()), None)
            if device is None:
                return self.reply(401)
            point = {k: body.get(k) for k in ("lat", "lon", "accuracy", "time", "sos")}
            points.append((device, point))
            print(f"point device {device}: {json.dumps(point)}", flush=True)
            return self.reply(200)
        email = sessions.get(self.bearer())
        if email is None:
            return self.reply(401)
        user = user_ids[email]
        if self.path == "/api/track/provision":
            device = next((i for i, d in devices.items() if d["app_uid"] == body.get("app_uid")), len(devices) + 1)
            d = devices.setdefault(device, {"app_uid": body.get("app_uid"), "token": secrets.token_hex(16)})
            d.update(user=user, name=body.get("name"))
            return self.reply(200, {"token": d["token"], "device_id": device})
        m = re.fullmatch(r"/api/avatar/(user|device)/(\d+)", self.path)
        if m is None:
            return self.reply(404)
        kind, id = m[1], int(m[2])
        if (id if kind == "user" else devices.get(id, {}).get("user")) != user:
            return self.reply(404)
        photos[kind, id] = body.get("data")
        print(f"photo {kind} {id}: {len(photos[kind, id] or '')} characters", flush=True)
        self.reply(200)


def make_certificate():
    os.makedirs(TLS, exist_ok=True)
    crt, key, trust = (os.path.join(TLS, n) for n in ("server.crt", "server.key", "trust.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=tracker.example",
                    "-addext", "subjectAltName=DNS:tracker.example,DNS:localhost", "-keyout", key, "-out", crt],
                   check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", crt, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    return crt, key


if __name__ == "__main__":
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*make_certificate())
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("tracking-server stand-in on https://127.0.0.1:443", flush=True)
    server.serve_forever()

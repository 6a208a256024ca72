#!/usr/bin/env python3
# Stand-in for the app's server, which can't be had here. This is a small
# working replacement that serves only what the app's Https client asks for:
# release files and checksums, accounts and devices, flags, feedback and
# purchase logs, and the privacy page that gdpr_url opens. All state is held in memory while it runs and is lost on exit.
# As a licence-server stand-in it always refuses licences (expire is null).
import argparse, hashlib, json, os, secrets, signal, sqlite3, struct, sys, threading, time, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CONTENT = os.path.join(HERE, "content")
MAX_DEVICES = 2
RESET_PERIOD = 30 * 24 * 3600


def png(width, height, rgb):
    """A solid-colour 8-bit RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def colour(n):
    """The n-th of a series of saturated colours whose hues are spread by the golden ratio."""
    h = (n * 0.6180339887) % 1 * 6
    i, f, hi, lo = int(h), h - int(h), 230, 30
    up, down = lo + int((hi - lo) * f), hi - int((hi - lo) * f)
    return [(hi, up, lo), (down, hi, lo), (lo, hi, up), (lo, down, hi), (up, lo, hi), (hi, lo, down)][i]


def build(out_dir):
    """Build flt-<lang>.sqlite and flt-<lang>.zip for each content/<lang>.sql; return (languages, checksums)."""
    os.makedirs(out_dir, exist_ok=True)
    langs = sorted((f[:-4] for f in os.listdir(CONTENT) if f.endswith(".sql")), key=lambda l: (l != "sv", l))
    checksums = {}
    for lang in langs:
        db_path = os.path.join(out_dir, "flt-%s.sqlite" % lang)
        if os.path.exists(db_path):
            os.remove(db_path)
        with open(os.path.join(CONTENT, lang + ".sql"), encoding="utf-8") as f:
            sql = f.read()
        db = sqlite3.connect(db_path)
        try:
            db.executescript(sql)
            db.commit()
            icons = [r[0] for r in db.execute("SELECT id FROM categories WHERE parent IS NULL ORDER BY id")]
            pictures = [r[0] for r in db.execute("SELECT filename FROM attachments ORDER BY id")]
        finally:
            db.close()
        zip_path = os.path.join(out_dir, "flt-%s.zip" % lang)
        with zipfile.ZipFile(zip_path, "w", zipfile.ZIP_DEFLATED) as z:
            images = [("%d.png" % cid, 48, 48) for cid in icons] + [(name, 240, 160) for name in pictures]
            for n, (name, width, height) in enumerate(images, 1):
                z.writestr(zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0)), png(width, height, colour(n)))
            with open(os.path.join(CONTENT, lang + "-guide.html"), "rb") as g:
                z.writestr(zipfile.ZipInfo("guide.html", (2020, 1, 1, 0, 0, 0)), g.read())
        for path in (db_path, zip_path):
            with open(path, "rb") as f:
                checksums[os.path.basename(path)] = hashlib.sha256(f.read()).hexdigest()
    return langs, checksums


class ApiError(Exception):
    def __init__(self, status, text, **extra):
        super().__init__(text)
        self.status, self.body = status, dict(error=text, **extra)


def valid_email(email):
    return isinstance(email, str) and "@" in email[1:]


def pw_hash(salt, password):
    return hashlib.sha256((salt + password).encode()).hexdigest()


class State:
    """Accounts keyed by e-mail, tokens -> (account, device), and the logs."""

    def __init__(self, release, langs, checksums, out_dir):
        self.release, self.langs, self.checksums, self.dir = release, langs, checksums, out_dir
        self.lock = threading.Lock()
        self.accounts, self.tokens = {}, {}
        self.reminders, self.purchases, self.feedback = [], [], []

    def account(self, token, required=True):
        entry = self.tokens.get(token) if token else None
        if entry is None and required:
            raise ApiError(401, "Inte inloggad")
        return entry

    def check_password(self, email, password):
        acc = self.accounts.get(email) if isinstance(email, str) else None
        if acc is None or not isinstance(password, str) or pw_hash(acc["salt"], password) != acc["password"]:
            raise ApiError(401, "Fel e-post eller lösenord")
        return acc

    def recently_reset(self, acc):
        return acc["reset"] is not None and time.time() - acc["reset"] < RESET_PERIOD

    def drop_tokens(self, acc):
        for t in [t for t, (a, _) in self.tokens.items() if a is acc]:
            del self.tokens[t]

    def handle(self, method, path, body, token):
        route = (method, path)
        if route == ("GET", "/api/v1/release"):
            return {"release": self.release, "languages": self.langs}
        if route == ("POST", "/api/v1/auth/register"):
            email, pw, name = body.get("email"), body.get("password"), body.get("name")
            if not valid_email(email) or not isinstance(pw, str) or not pw or not isinstance(name, str) or not name:
                raise ApiError(400, "Ogiltig e-postadress, lösenord eller namn")
            if email in self.accounts:
                raise ApiError(409, "E-postadressen är redan registrerad")
            salt = secrets.token_hex(8)
            self.accounts[email] = {"email": email, "salt": salt, "password": pw_hash(salt, pw), "name": name,
                                    "groups": "1", "devices": [], "flags": set(), "revision": 0, "reset": None}
            return {}
        if route == ("POST", "/api/v1/auth/login"):
            acc, device = self.check_password(body.get("email"), body.get("password")), body.get("device")
            if not isinstance(device, str) or not device:
                raise ApiError(400, "Enhet saknas")
            if device not in acc["devices"]:
                if len(acc["devices"]) >= MAX_DEVICES:
                    raise ApiError(409, "För många enheter", reset=not self.recently_reset(acc))
                acc["devices"].append(device)
            t = secrets.token_hex(16)
            self.tokens[t] = (acc, device)
            return {"token": t, "name": acc["name"], "groups": acc["groups"], "expire": None,
                    "flags": sorted(acc["flags"]), "flagrevision": acc["revision"]}
        if route == ("POST", "/api/v1/auth/logout"):
            acc, device = self.account(token)
            del self.tokens[token]
            if device in acc["devices"]:
                acc["devices"].remove(device)
            return {}
        if route == ("POST", "/api/v1/auth/reset-devices"):
            acc = self.check_password(body.get("email"), body.get("password"))
            if self.recently_reset(acc):
                raise ApiError(403, "Enheterna har redan återställts de senaste 30 dagarna")
            acc["devices"], acc["reset"] = [], time.time()
            self.drop_tokens(acc)
            return {}
        if route == ("POST", "/api/v1/auth/remind"):
            email = body.get("email")
            if not isinstance(email, str) or email not in self.accounts:
                raise ApiError(404, "Okänd e-postadress")
            self.reminders.append({"email": email, "time": time.time()})
            return {}
        if route == ("POST", "/api/v1/auth/change-password"):
            acc, _ = self.account(token)
            old, new = body.get("old-password"), body.get("new-password")
            if not isinstance(old, str) or pw_hash(acc["salt"], old) != acc["password"]:
                raise ApiError(403, "Fel nuvarande lösenord")
            if not isinstance(new, str) or not new:
                raise ApiError(400, "Det nya lösenordet får inte vara tomt")
            acc["password"] = pw_hash(acc["salt"], new)
            return {}
        if route == ("POST", "/api/v1/auth/change-email"):
            acc, _ = self.account(token)
            email = body.get("email")
            if not valid_email(email):
                raise ApiError(400, "Ogiltig e-postadress")
            if email in self.accounts and self.accounts[email] is not acc:
                raise ApiError(409, "E-postadressen är redan registrerad")
            del self.accounts[acc["email"]]
            acc["email"] = email
            self.accounts[email] = acc
            return {}
        if route == ("POST", "/api/v1/license"):
            raise ApiError(403, "Licensservern godkänner inga licenser")
        if route == ("POST", "/api/v1/purchaselogs/purchase"):
            entry = self.account(token, required=False)
            self.purchases.append({"account": entry[0]["email"] if entry else None, "purchase": body})
            return {}
        if route == ("GET", "/api/v1/purchaselogs"):
            return {"purchases": self.purchases}
        if route == ("POST", "/api/v1/flags"):
            acc, _ = self.account(token)
            q, flagged = body.get("question"), body.get("flagged")
            if not isinstance(q, int) or isinstance(q, bool) or not isinstance(flagged, bool):
                raise ApiError(400, "Ogiltig flagga")
            (acc["flags"].add if flagged else acc["flags"].discard)(q)
            acc["revision"] += 1
            return {"revision": acc["revision"]}
        if route == ("GET", "/api/v1/flags"):
            acc, _ = self.account(token)
            return {"flags": sorted(acc["flags"]), "revision": acc["revision"]}
        if route == ("POST", "/api/v1/feedback"):
            text = body.get("text")
            if not isinstance(text, str) or not text.strip():
                raise ApiError(400, "Texten får inte vara tom")
            entry = self.account(token, required=False)
            self.feedback.append({"text": text, "question": body.get("question"),
                                  "account": entry[0]["email"] if entry else None})
            return {}
        if route == ("GET", "/api/v1/feedback"):
            return {"feedback": self.feedback}
        prefix = "/api/v1/release/checksums/"
        if method == "GET" and path.startswith(prefix) and path[len(prefix):] in self.checksums:
            name = path[len(prefix):]
            return {"file": name, "sha256": self.checksums[name]}
        raise ApiError(404, "Okänd adress")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state = None  # set in main()

    def log_message(self, fmt, *args):
        pass

    def send(self, status, data, ctype="application/json"):
        if ctype == "application/json":
            data = json.dumps(data, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def dispatch(self, method):
        path = self.path.split("?", 1)[0]
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if method == "GET" and path == "/gdpr":
            with open(os.path.join(CONTENT, "gdpr.html"), "rb") as f:
                return self.send(200, f.read(), "text/html; charset=utf-8")
        prefix = "/api/v1/release/files/"
        if method == "GET" and path.startswith(prefix):
            name = path[len(prefix):]
            file_path = os.path.join(self.state.dir, name)
            if name in self.state.checksums and os.path.isfile(file_path):
                with open(file_path, "rb") as f:
                    return self.send(200, f.read(), "application/octet-stream")
            return self.send(404, {"error": "Okänd fil"})
        try:
            body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        except ValueError:
            return self.send(400, {"error": "Felaktig JSON"})
        if not isinstance(body, dict):
            return self.send(400, {"error": "Felaktig JSON"})
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else None
        try:
            with self.state.lock:
                result = self.state.handle(method, path, body, token)
        except ApiError as e:
            return self.send(e.status, e.body)
        self.send(200, result)

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's server.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--dir", default="target/server")
    ap.add_argument("--release", type=int, default=1)
    args = ap.parse_args()
    langs, checksums = build(args.dir)
    Handler.state = State(args.release, langs, checksums, args.dir)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    for sig in (signal.SIGTERM, signal.SIGINT):  # SIGINT too: it may be ignored when started in the background
        signal.signal(sig, lambda *_: sys.exit(0))
    print("ready %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()

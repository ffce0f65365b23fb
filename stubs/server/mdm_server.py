#!/usr/bin/env python3
"""MDM server stand-in.

Stands in for the device-management server that the app (zenvilor.com.skymdm) talks to through
skyserver/SkyApiService.kt (paths under api/v1/). It is a plain stand-in to run the app's jobs end
to end on this machine, NOT the real server: plain HTTP on 127.0.0.1, Python standard library only,
state kept in JSON files. Every reply is computed from the request and from the files beside it.

Usage:
  python3 stubs/server/mdm_server.py [--port 8642] [--data-dir stubs/server/data]
  The app's server URL is then http://127.0.0.1:8642/ (the app appends api/v1/).

  Files read on every request (edit them while it runs):
    settings.json      default key (initial), company ids enrolled as unapproved, group per company,
                       accept_unknown_devices, check_access_token / token_ttl_seconds (MCAT0002 /
                       MCAT0001 replies), emm_registration_enabled (else CAEUR0001), file names,
                       pfx_password (of client.p12; policy.json and wifi_configs.json repeat it)
    policy.json        the policy document; its policy.version is a counter raised each
                       time the file's content changes (kept in data/versions.json)
    wifi_configs.json  Wi-Fi configs served by uuid
    apps.json          app catalogue; "file" names a file in files/, served at /files/<name>
    wallpapers/<id>.*  wallpaper images
  A string "base64file:NAME" in policy.json or wifi_configs.json is sent as the Base64 of file NAME
  (data dir first, then this folder), e.g. ca.der and client.p12, made at first start by openssl
  (or keytool) in the data dir.

  Admin paths (not logged):
    POST /admin/command?device=ID  body {"commandType": "cmdRemoteLock", "parameter": {...}}
                                   queue a command for a device (data/commands.json)
    GET  /admin/commands[?device=ID]                    the command queue
    GET  /admin/received[?kind=K[,K2]&device=ID&limit=N] what the app sent (data/received.jsonl;
                                   kinds are the names in ROUTES below, e.g. status, events, command_result)
    GET  /admin/devices                                 enrolled devices (data/devices.json; set
                                   "retired": true on one to make connectivityCheck report it)
  Every other request is appended to data/received.jsonl and printed to stdout, one JSON line each.
"""
import argparse, base64, datetime, email.parser, email.policy, hashlib, json, mimetypes, os, re, secrets
import shutil, subprocess, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
LOCK = threading.RLock()


class ApiError(Exception):
    """Sent as the app's ErrorResponse: {"error_code", "error_message"}."""
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def read_json(path, default=None):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return default


def write_json(path, obj):
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        json.dump(obj, f, indent=1, ensure_ascii=False)
    os.replace(path + ".tmp", path)


def settings():
    return read_json(os.path.join(HERE, "settings.json"), {})


def data(name):
    return os.path.join(DATA, name)


def now():
    return int(time.time())


def file_version(name):
    """Returns the file's bytes and a version raised each time its SHA-256 changes."""
    with open(os.path.join(HERE, os.path.basename(name)), "rb") as f:
        raw = f.read()
    digest = hashlib.sha256(raw).hexdigest()
    with LOCK:
        versions = read_json(data("versions.json"), {})
        entry = versions.get(name, {"version": 0, "sha256": ""})
        if entry["sha256"] != digest:
            entry = {"version": entry["version"] + 1, "sha256": digest, "changed_at": now()}
            versions[name] = entry
            write_json(data("versions.json"), versions)
    return raw, entry["version"]


def expand_files(obj):
    if isinstance(obj, dict):
        return {k: expand_files(v) for k, v in obj.items()}
    if isinstance(obj, list):
        return [expand_files(v) for v in obj]
    if isinstance(obj, str) and obj.startswith("base64file:"):
        name = os.path.basename(obj[len("base64file:"):])
        for folder in (DATA, HERE):
            if os.path.isfile(os.path.join(folder, name)):
                with open(os.path.join(folder, name), "rb") as f:
                    return base64.b64encode(f.read()).decode()
        raise ApiError(500, "SERVER_FILE_MISSING", "no file " + name)
    return obj


def make_certs():
    """The CA sent by server/ca (ca.der) and a client PKCS#12 it signed (client.p12), made once."""
    if os.path.exists(data("ca.der")) and os.path.exists(data("client.p12")):
        return
    s = settings()
    pw, subject = s.get("pfx_password", "changeit"), s.get("ca_subject", "/CN=MDM server stand-in CA")
    run = lambda *a: subprocess.run(a, cwd=DATA, check=True, capture_output=True)
    if shutil.which("openssl"):
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
            "-days", "3650", "-subj", subject, "-addext", "basicConstraints=critical,CA:TRUE",
            "-addext", "keyUsage=critical,keyCertSign,cRLSign")
        run("openssl", "x509", "-in", "ca.pem", "-outform", "DER", "-out", "ca.der")
        run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "client.key", "-out", "client.csr",
            "-subj", "/CN=mdm-device-client")
        run("openssl", "x509", "-req", "-in", "client.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial",
            "-days", "3650", "-out", "client.pem")
        run("openssl", "pkcs12", "-export", "-inkey", "client.key", "-in", "client.pem", "-certfile", "ca.pem",
            "-name", "mdm-client", "-out", "client.p12", "-passout", "pass:" + pw)
    elif shutil.which("keytool"):
        kt = lambda store, *a: run("keytool", *a, "-keystore", store, "-storetype", "PKCS12", "-storepass", pw)
        dname = ", ".join(p for p in subject.split("/") if p)
        kt("ca.p12", "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
           "-dname", dname, "-ext", "bc:c")
        kt("ca.p12", "-exportcert", "-alias", "ca", "-file", "ca.der")
        kt("client.p12", "-genkeypair", "-alias", "mdm-client", "-keyalg", "RSA", "-keysize", "2048",
           "-validity", "3650", "-dname", "CN=mdm-device-client")
        kt("client.p12", "-certreq", "-alias", "mdm-client", "-file", "client.csr")
        kt("ca.p12", "-gencert", "-alias", "ca", "-infile", "client.csr", "-outfile", "client.pem", "-validity", "3650")
        kt("client.p12", "-importcert", "-alias", "ca", "-file", "ca.der", "-noprompt")
        kt("client.p12", "-importcert", "-alias", "mdm-client", "-file", "client.pem")
    else:
        sys.exit("neither openssl nor keytool is on PATH: cannot make the CA for server/ca")


# --- device records (data/devices.json) and the command queue (data/commands.json) ---

def devices():
    return read_json(data("devices.json"), {})


def update_device(dev, **fields):
    with LOCK:
        all_devices = devices()
        all_devices.setdefault(dev, {"device_id": dev}).update(fields)
        write_json(data("devices.json"), all_devices)
        return all_devices[dev]


def company_of(account_id):
    # The app may carry "<company id>..<server type>" (Config.crackServerUrlByCompanyId).
    return (account_id or "").split("..")[0]


def queue(dev=None):
    q = read_json(data("commands.json"), {})
    return q if dev is None else sorted(q.get(dev, []), key=lambda c: (c.get("order", 0), c.get("createdTime", 0)))


# --- endpoint handlers: each gets the request context and returns (status, JSON object | (bytes, type)) ---

def server_ca(r):
    with open(data("ca.der"), "rb") as f:
        return 200, {"server_ca_enc": base64.b64encode(f.read()).decode()}


def initial(r):
    return 200, {"initialString": settings().get("default_key", "")}


def enroll(r):
    body = r.body if isinstance(r.body, dict) else {}
    account, user, hw = body.get("account_id"), body.get("enterprise_user_id"), body.get("device") or {}
    if not account:
        raise ApiError(400, "ENROLL_NO_ACCOUNT", "account_id is required")
    key = [company_of(account)] + [hw.get(k) for k in ("SN", "IMEI", "MAC")]
    dev = next((d for d, rec in devices().items() if rec.get("hw_key") == key and any(key[1:])), None)
    dev = dev or "dev-" + uuid.uuid4().hex[:12]
    unapproved = company_of(account) in settings().get("unapproved_company_ids", [])
    status = 0 if unapproved else 2  # Config.DEVICE_STATUS_UNAPPROVED / DEVICE_STATUS_APPROVED
    update_device(dev, account_id=account, enterprise_user_id=user, device=hw, hw_key=key, device_status=status,
                  enrolled_at=now(), smi=r.query.get("smi"))
    return 200, {"device_id": dev, "device_status": status, "account_id": account, "enterprise_user_id": user,
                 "message": "waiting for approval" if unapproved else "approved"}


def api_auth(r):
    token, key = secrets.token_urlsafe(24), secrets.token_hex(16)
    update_device(r.dev, access_token=token, device_key=key, token_issued_at=now())
    return 200, {"access_token": token, "device_key": key}


def keep_as(field):
    """Keeps the body in the device record under `field` and acknowledges with what it counted."""
    def handler(r):
        value = r.body if "uuid" not in r.params else {**r.rec.get(field, {}), r.params["uuid"]: r.body}
        update_device(r.dev, **{field: value})
        return ack(r)
    return handler


def ack(r):
    b = r.body
    lists = [len(v) for v in b.values() if isinstance(v, list)] if isinstance(b, dict) else []
    items = len(b) if isinstance(b, list) else (lists or [1])[0]
    return 200, {"result": "ok", "device_id": r.dev, "kind": r.kind, "items": items}


def connectivity(r):
    retired = bool(r.rec.get("retired"))  # set "retired": true in data/devices.json to report it
    return 200, {"error_code": "DEVICE_RETIRED" if retired else "",
                 "error_message": "device was retired on the server" if retired else ""}


def policy_doc():
    name = settings().get("policy_file", "policy.json")
    raw, version = file_version(name)
    doc = json.loads(raw)
    doc[settings().get("policy_version_key", "policy")]["version"] = version
    return doc


def get_policy(r):
    doc = expand_files(policy_doc())
    update_device(r.dev, policy_served=doc[settings().get("policy_version_key", "policy")])
    return 200, doc


def device_info(r):
    pv = policy_doc()[settings().get("policy_version_key", "policy")]
    group = settings().get("groups", {}).get(company_of(r.rec.get("account_id")), settings().get("default_group", ""))
    return 200, {"groupName": group, "policyName": pv.get("name", ""), "policyId": pv.get("id", -1)}


def wifi_config(r):
    configs = read_json(os.path.join(HERE, settings().get("wifi_file", "wifi_configs.json")), [])
    found = next((c for c in configs if c.get("uuid") == r.params["uuid"]), None)
    if found is None:
        raise ApiError(404, "WIFI_CONFIG_NOT_FOUND", "no Wi-Fi config " + r.params["uuid"])
    return 200, expand_files(found)


def wallpaper(r):
    folder = os.path.join(HERE, "wallpapers")
    name = next((f for f in sorted(os.listdir(folder)) if os.path.splitext(f)[0] == r.params["wid"]), None)
    if name is None:
        raise ApiError(404, "WALLPAPER_NOT_FOUND", "no wallpaper " + r.params["wid"])
    with open(os.path.join(folder, name), "rb") as f:
        return 200, (f.read(), mimetypes.guess_type(name)[0] or "application/octet-stream")


def commands(r):
    return 200, {"commands": queue(r.dev)}


def command_result(r):
    body = r.body if isinstance(r.body, (dict, list)) else {}
    results = body if isinstance(body, list) else body.get("commands") or []
    done = {c.get("msg_id") for c in results if isinstance(c, dict)}
    with LOCK:
        q = queue()
        q[r.dev] = [c for c in q.get(r.dev, []) if c.get("messageId") not in done]
        write_json(data("commands.json"), q)
    update_device(r.dev, last_command_results=results)
    return 200, {"result": "ok", "device_id": r.dev, "done": sorted(d for d in done if d),
                 "remaining": len(q[r.dev])}


def device_logs(r):
    saved = []
    if "multipart/" in r.ctype:
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + r.ctype.encode() + b"\r\n\r\n" + r.raw)
        folder = data(os.path.join("uploads", r.dev or "no-device"))
        os.makedirs(folder, exist_ok=True)
        for part in msg.iter_parts():
            payload = part.get_payload(decode=True) or b""
            name = "%d-%s" % (now(), os.path.basename(part.get_filename() or part.get_param("name", "part", "content-disposition")))
            with open(os.path.join(folder, name), "wb") as f:
                f.write(payload)
            saved.append({"field": part.get_param("name", "", "content-disposition"), "filename": part.get_filename(),
                          "size": len(payload), "saved": os.path.relpath(os.path.join(folder, name), HERE)})
    if not saved:
        raise ApiError(400, "NO_FILE", "expected a multipart/form-data body with a file part")
    r.body = saved
    return 200, {"result": "ok", "device_id": r.dev, "files": saved}


def emm_registration(r):
    if not settings().get("emm_registration_enabled", True):
        raise ApiError(400, "CAEUR0001", "EMM user registration is turned off in settings.json")
    body = r.body if isinstance(r.body, dict) else {}
    user = body.get("enterprise_user_id") or r.rec.get("enterprise_user_id") or r.dev
    info = r.rec.get("emm_user") or {"user_id": "emm-" + hashlib.sha1(user.encode()).hexdigest()[:10],
                                     "user_token": secrets.token_urlsafe(18)}
    info["user_account_type"] = "work_profile" if body.get("device_account_mode") == 1 else "device_owner"
    update_device(r.dev, emm_user=info)
    return 200, {"emm_user_info": info}


def catalogue(r):
    raw, version = file_version(settings().get("catalogue_file", "apps.json"))
    cat = json.loads(raw)
    base = "http://" + r.headers.get("Host", "127.0.0.1:%d" % r.port)
    apps = [dict({k: v for k, v in a.items() if k not in ("file", "modes")},
                 download_url=a.get("download_url") or (base + "/files/" + a["file"] if a.get("file") else ""),
                 modes=a.get("modes", ["0", "1"])) for a in cat.get("apps", [])]
    return cat, version, apps


def app_info(r):
    _, _, apps = catalogue(r)
    app_id, pkg = r.query.get("app_id"), r.query.get("package_name")
    found = next((a for a in apps if (app_id and a.get("app_id") == app_id) or (pkg and a.get("pkgName") == pkg)), None)
    if found is None:
        raise ApiError(404, "APP_NOT_FOUND", "no app with app_id=%s package_name=%s" % (app_id, pkg))
    return 200, {k: v for k, v in found.items() if k != "modes"}


def store_layout(r):
    cat, version, apps = catalogue(r)
    mode = r.params["mode"]
    return 200, {"deviceMode": mode, "layout": {"categories": cat.get("categories"), "version": version,
                                                "apps": [{k: v for k, v in a.items() if k != "modes"}
                                                         for a in apps if mode in a["modes"]]}}


def download(r):
    path = os.path.join(HERE, "files", os.path.basename(r.params["name"]))
    if not os.path.isfile(path):
        raise ApiError(404, "FILE_NOT_FOUND", "no file " + r.params["name"])
    with open(path, "rb") as f:
        return 200, (f.read(), "application/vnd.android.package-archive")


D = r"/api/v1/device/(?P<dev>[^/]+)/"
ROUTES = [  # method, path pattern, kind (the name used in the log and by /admin/received), handler
    ("GET", r"/api/v1/server/ca", "server_ca", server_ca),
    ("GET", r"/api/v1/initial", "initial", initial),
    ("POST", r"/api/v1/enroll", "enroll", enroll),
    ("GET", D + "token/apiAuth", "token_api_auth", api_auth),
    ("PUT", D + "enroll/status", "enroll_status", keep_as("enroll_result")),
    ("PUT", D + "enrollComplete", "enroll_complete", keep_as("enroll_complete")),
    ("GET", D + "connectivityCheck", "connectivity_check", connectivity),
    ("GET", D + "policy", "policy", get_policy),
    ("POST", D + "policy", "policy_result", keep_as("last_policy_result")),
    ("GET", D + "deviceInfo", "device_info", device_info),
    ("GET", D + "wifiConfig/(?P<uuid>[^/]+)", "wifi_config", wifi_config),
    ("POST", D + "wifiConfig/(?P<uuid>[^/]+)", "wifi_config_result", keep_as("wifi_results")),
    ("GET", D + "wallpaper/(?P<wid>[^/]+)", "wallpaper", wallpaper),
    ("GET", D + "commands", "commands", commands),
    ("GET", D + "commands/oob", "commands_oob", commands),
    ("POST", D + "commands", "command_result", command_result),
    ("POST", D + "status", "status", keep_as("last_status")),
    ("POST", D + "location", "location", ack),
    ("POST", D + "locations", "locations", ack),
    ("POST", D + "events", "events", ack),
    ("POST", D + "logcat", "logcat", ack),
    ("POST", D + "deviceLogs", "device_logs", device_logs),
    ("POST", r"/upload(?:/.*)?", "upload", device_logs),  # uploadDeviceLogs(part) to a URL the user types
    ("POST", D + "systemapps", "systemapps", keep_as("system_apps")),
    ("PUT", D + "token/fcm", "fcm_token", keep_as("fcm_token")),
    ("POST", D + "compromiseCheck", "compromise_check", keep_as("compromise_check")),
    ("POST", D + "emmUserRegistration", "emm_user_registration", emm_registration),
    ("POST", D + "emmUserRegistrationResult", "emm_user_registration_result", keep_as("emm_user_result")),
    ("GET", D + "appStore/AppInfo", "app_info", app_info),
    ("GET", D + "appStore/storeLayout/(?P<mode>[^/]+)", "store_layout", store_layout),
    ("GET", r"/files/(?P<name>[^/]+)", "download", download),
]


def check_device(r):
    s = settings()
    if r.rec is None:
        if not s.get("accept_unknown_devices", True):
            raise ApiError(404, "DEVICE_NOT_FOUND", "device %s is not enrolled" % r.dev)
        r.rec = update_device(r.dev, device_status=2, auto_registered_at=now())
    if s.get("check_access_token") and r.kind != "token_api_auth":
        token, ttl = r.headers.get("access-token"), s.get("token_ttl_seconds", 0)
        if not token or token != r.rec.get("access_token"):
            raise ApiError(401, "MCAT0002", "access token is not valid for this device")
        if ttl and now() - r.rec.get("token_issued_at", 0) > ttl:
            raise ApiError(401, "MCAT0001", "access token expired")


def admin(r):
    q, path = r.query, r.path_only
    if r.method == "POST" and path == "/admin/command":
        body = r.body if isinstance(r.body, dict) else {}
        dev = q.get("device") or body.get("device")
        if not dev or not isinstance(body.get("commandType"), str) or not body["commandType"]:
            raise ApiError(400, "BAD_COMMAND", "needs ?device=ID and a body with commandType (and parameter)")
        with LOCK:
            all_q = queue()
            mine = all_q.setdefault(dev, [])
            cmd = {"messageId": body.get("messageId") or uuid.uuid4().hex, "commandType": body["commandType"],
                   "parameter": body.get("parameter", {}), "commandVersion": body.get("commandVersion", 1),
                   "order": body.get("order", max([c.get("order", 0) for c in mine] + [0]) + 1),
                   "createdTime": body.get("createdTime", now())}
            mine.append(cmd)
            write_json(data("commands.json"), all_q)
        return 200, cmd
    if r.method == "GET" and path == "/admin/commands":
        return 200, queue(q["device"]) if q.get("device") else queue()
    if r.method == "GET" and path == "/admin/devices":
        return 200, devices()
    if r.method == "GET" and path == "/admin/received":
        kinds = set(q["kind"].split(",")) if q.get("kind") else None
        items = []
        if os.path.exists(data("received.jsonl")):
            with open(data("received.jsonl"), encoding="utf-8") as f:
                items = [json.loads(line) for line in f if line.strip()]
        items = [e for e in items if (kinds is None or e["kind"] in kinds)
                 and (not q.get("device") or e.get("device_id") == q["device"])]
        items = items[-int(q.get("limit", 100)):]
        return 200, {"count": len(items), "items": items}
    raise ApiError(404, "NOT_FOUND", "no admin path %s %s" % (r.method, path))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    port = 8642

    def do_GET(self): self.serve()
    def do_POST(self): self.serve()
    def do_PUT(self): self.serve()
    def do_DELETE(self): self.serve()

    def log_message(self, fmt, *args):  # each request is printed as its JSON log line instead
        pass

    def serve(self):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if "chunked" in self.headers.get("Transfer-Encoding", ""):
            self.raw = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                self.raw += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    break
        else:
            self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.ctype = self.headers.get("Content-Type", "")
        try:
            self.body = json.loads(self.raw) if self.raw and "multipart/" not in self.ctype else None
        except ValueError:
            self.body = self.raw.decode("utf-8", "replace")
        self.path_only, self.dev, self.rec, self.params, self.kind = url.path, None, None, {}, "unknown"
        try:
            if url.path.startswith("/admin/"):
                status, out = admin(self)
            else:
                status, out = self.route(url.path)
        except ApiError as e:
            status, out = e.status, {"error_code": e.code, "error_message": e.message}
        except Exception as e:  # a broken data file: report it to the app as a server error
            status, out = 500, {"error_code": "SERVER_ERROR", "error_message": "%s: %s" % (type(e).__name__, e)}
        body, ctype = out if isinstance(out, tuple) else (json.dumps(out, ensure_ascii=False).encode(), "application/json; charset=utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        if not url.path.startswith("/admin/"):
            self.record(status, out)

    def route(self, path):
        for method, pattern, kind, handler in ROUTES:
            m = re.fullmatch(pattern, path)
            if m and method == self.command:
                self.kind, self.params = kind, m.groupdict()
                self.dev = self.params.get("dev")
                if self.dev:
                    self.rec = devices().get(self.dev)
                    check_device(self)
                return handler(self)
        raise ApiError(404, "NOT_FOUND", "no endpoint %s %s" % (self.command, path))

    def record(self, status, out):
        entry = {"time": datetime.datetime.now().isoformat(timespec="milliseconds"), "kind": self.kind,
                 "method": self.command, "path": self.path_only, "device_id": self.dev, "query": self.query,
                 "headers": {k: self.headers[k] for k in ("access-token", "X-SkyMdm-Time") if k in self.headers},
                 "body": self.body, "status": status}
        if status >= 400:
            entry["reply"] = out
        line = json.dumps(entry, ensure_ascii=False)
        with LOCK, open(data("received.jsonl"), "a", encoding="utf-8") as f:
            f.write(line + "\n")
        print(line if len(line) < 2000 else line[:2000] + " ...", flush=True)

    method = property(lambda self: self.command)


def main():
    global DATA
    ap = argparse.ArgumentParser(description="MDM server stand-in (plain HTTP on 127.0.0.1)")
    ap.add_argument("--port", type=int, default=8642)
    ap.add_argument("--data-dir", default=DATA, help="runtime data (default: %(default)s)")
    args = ap.parse_args()
    DATA = os.path.abspath(args.data_dir)
    os.makedirs(DATA, exist_ok=True)
    make_certs()
    Handler.port = args.port
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("MDM server stand-in on http://127.0.0.1:%d/ (api under /api/v1/), data in %s" % (args.port, DATA), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

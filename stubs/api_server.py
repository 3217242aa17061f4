#!/usr/bin/env python3
"""Stub API server: a stand-in for the app's backend, which cannot be had.

Written from the client's calls in src/main/java/com/nb/hicici/net/ (paths, methods, bodies and the
JSON fields the model classes read). Python 3 standard library only; all state lives in memory and
every reply is computed from the requests made so far. The "generation" is the stand-in part: a task
advances queued -> generating -> auto_qc -> delivered by itself, one stage per --step seconds, and
delivers copies of the uploaded image (or, for a video, a plain generated image) under /outputs/.

    python3 stubs/api_server.py PORT [--step SECONDS]      (PORT 0 picks a free port)

Prints "listening on http://127.0.0.1:PORT" as its first line. Stub-only paths (no token needed):
    POST /stub/admin/feedback/{id}/reply   {"content": "...", "resolve": false}  -> staff reply
    GET  /stub/admin/feedback                                                    -> all feedback
"""
import argparse
import datetime
import hashlib
import io
import json
import random
import re
import secrets
import struct
import sys
import threading
import time
import traceback
import uuid
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

STEP = 2.0                      # seconds per task stage (--step)
START_BALANCE = 100             # 表情豆 granted to a new account
DRAWS_PER_DAY = 20              # lucky-draw places per day, all users together
LOCK = threading.RLock()
USERS, ACCOUNTS, TOKENS = {}, {}, {}        # id -> user, account -> id, token -> id
TASKS, ALBUMS, FEEDBACK = {}, {}, {}        # id -> dict, in creation order
FILES = {}                                  # "/uploads/..." or "/outputs/..." -> bytes
DRAWS = {}                                  # "YYYY-MM-DD" -> {user id: task id}

PRICES = {"dynamic_emoji": 20, "video_to_gif": 15, "scene_emoji": 30, "grid_video": 25, "creative_sticker": 20}
LABELS = {"dynamic_emoji": "动态表情", "video_to_gif": "高清表情制作", "scene_emoji": "多场景高清表情",
          "grid_video": "宫格动态表情", "creative_sticker": "创意贴纸"}
MULTI = {"scene_emoji", "grid_video", "creative_sticker"}   # kinds that deliver several images
VIDEO_OK = {"video_to_gif", "dynamic_emoji"}                # kinds that also take a video
VIDEO_EXT = {"mp4", "mov", "m4v", "webm", "avi"}
STAGES = [("queued", "已进入排队"), ("generating", "工位已就位，开始制作"), ("auto_qc", "自动精修中"),
          ("delivered", "制作完成，已交付")]
STAGE_INDEX = {name: i for i, (name, _) in enumerate(STAGES)}
STYLES = [("original", "原图风格"), ("oil_painting", "油画"), ("line_art", "线条/素描"), ("watercolor", "水彩"),
          ("pixel_art", "像素风"), ("anime", "日系动漫"), ("chibi", "Q版卡通"), ("3d_render", "3D 渲染"),
          ("pop_art", "波普艺术"), ("perler_bead", "拼豆串珠"), ("bead_art", "串珠艺术")]
STYLE_NAMES = dict(STYLES)
STYLE_EXTRA = 5                 # surcharge for any style other than "original"
TEMPLATES = [
    dict(id="tpl-picnic", title="春日野餐", subtitle="草地、阳光和你", task_type="scene_emoji", cost=25,
         cover_aspect=1.0, description="把照片里的主角放进四个野餐场景，做成一组高清表情。"),
    dict(id="tpl-meow", title="喵星人日常", subtitle="伸懒腰也可爱", task_type="dynamic_emoji", cost=18,
         cover_aspect=0.75, description="让静态照片动起来：眨眼、摇尾巴、伸懒腰。"),
    dict(id="tpl-office", title="打工人语录", subtitle="收到、在忙、下班", task_type="creative_sticker", cost=20,
         cover_aspect=1.333, description="一张照片做出一整套带字贴纸，开会摸鱼都用得上。"),
    dict(id="tpl-mood", title="九宫格心情", subtitle="今天是哪一格", task_type="grid_video", cost=22,
         cover_aspect=1.0, description="九种心情排成宫格，动态呈现。"),
]
PACKAGES = [dict(id="pkg-60", beans=60, price="6.00"), dict(id="pkg-300", beans=300, price="28.00"),
            dict(id="pkg-680", beans=680, price="58.00")]
RATE = "1 元 ≈ 10 表情豆"
CTYPES = {"png": "image/png", "jpg": "image/jpeg", "jpeg": "image/jpeg", "gif": "image/gif", "webp": "image/webp",
          "mp4": "video/mp4", "mov": "video/quicktime", "m4v": "video/mp4", "webm": "video/webm",
          "avi": "video/x-msvideo", "zip": "application/zip", "txt": "text/plain; charset=utf-8"}

class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail

class Raw:
    def __init__(self, data, ctype, filename=None):
        self.data, self.ctype, self.filename = data, ctype, filename

# ── helpers ──

def new_id():
    return uuid.uuid4().hex

def stamp(t=None):
    return datetime.datetime.fromtimestamp(t or time.time()).astimezone().isoformat(timespec="seconds")

def today():
    return datetime.date.today().isoformat()

def sniff(data):
    """Image type from the magic bytes, or None when the bytes are no readable image."""
    checks = (("png", data[:8] == b"\x89PNG\r\n\x1a\n" and len(data) > 24), ("jpg", data[:3] == b"\xff\xd8\xff"),
              ("gif", data[:6] in (b"GIF87a", b"GIF89a")), ("webp", data[:4] == b"RIFF" and data[8:12] == b"WEBP"))
    return next((ext for ext, ok in checks if ok), None)

def ext_of(name):
    return name.rsplit(".", 1)[-1].lower() if "." in name else ""

def is_video(data, filename, mime):
    return (data[4:8] in (b"ftyp", b"moov", b"mdat", b"wide", b"free") or data[:4] == b"\x1aE\xdf\xa3"
            or (data[:4] == b"RIFF" and data[8:12] == b"AVI ") or mime.lower().startswith("video/")
            or ext_of(filename) in VIDEO_EXT)

def make_png(w, h, pixel):
    """A small valid RGB PNG; pixel(x, y) -> (r, g, b)."""
    raw = b"".join(b"\x00" + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def tinted_png(seed, size=96, stripes=False):
    d = hashlib.sha1(seed if isinstance(seed, bytes) else seed.encode()).digest()
    a, b = (d[0], d[1], d[2]), (255 - d[0] // 2, 255 - d[1] // 2, 255 - d[2] // 2)

    def pixel(x, y):
        if stripes:
            return a if ((x + y) // 12) % 2 else b
        f = (x + y) / (2 * size)
        return tuple(int(a[i] * (1 - f) + b[i] * f) for i in range(3))
    return make_png(size, size, pixel)

def put_file(path, data):
    FILES[path] = data
    return path

def drop_files(prefix):
    for p in [p for p in FILES if p.startswith(prefix)]:
        del FILES[p]

def zip_bytes(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            z.writestr(name, data)
    return buf.getvalue()

def text(value, limit, what, required=False):
    value = "" if value is None else str(value).strip()
    if required and not value:
        raise ApiError(400, f"请填写{what}")
    if len(value) > limit:
        raise ApiError(400, f"{what}不能超过 {limit} 个字")
    return value

# ── seed data (the catalogue) ──

for _sid, _ in STYLES:
    put_file(f"/outputs/seed/style_{_sid}.png", tinted_png("style" + _sid))
for _t in TEMPLATES:
    _t["cover"] = put_file(f"/outputs/seed/{_t['id']}_cover.png", tinted_png(_t["id"] + "cover"))
    _t["sample"] = put_file(f"/outputs/seed/{_t['id']}_sample.png", tinted_png(_t["id"] + "sample", stripes=True))

def daily_template():
    return TEMPLATES[datetime.date.today().toordinal() % len(TEMPLATES)]

def template_json(t):
    daily = t is daily_template()
    return dict(t, is_daily=daily, date=today() if daily else "")

# ── users, tokens, ledger ──

def hash_pw(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 20000).hex()

def user_json(u):
    return {k: u[k] for k in ("id", "account", "nickname", "role", "balance", "avatar", "created_at")}

def ledger_add(u, delta, reason):
    u["balance"] += delta
    u["ledger"].insert(0, {"id": new_id(), "delta": delta, "balance": u["balance"], "reason": reason,
                           "at": stamp()})

def charge(u, cost, reason):
    if cost > u["balance"]:
        raise ApiError(402, f"表情豆不足：需要 {cost}，当前余额 {u['balance']}")
    if cost:
        ledger_add(u, -cost, reason)

# ── tasks ──

def count_of(ttype, params):
    if ttype not in MULTI:
        return 1
    n = params.get("count", 4)
    if not isinstance(n, int) or isinstance(n, bool) or not 1 <= n <= 9:
        raise ApiError(400, "数量需在 1 到 9 之间")
    return n

def quote(ttype, params):
    if ttype not in PRICES:
        raise ApiError(400, "未知的制作类型")
    tpl = find_template(params.get("template_id") or params.get("template"))
    if tpl:
        return tpl["cost"]
    cost = PRICES[ttype] + 5 * max(0, count_of(ttype, params) - 4)
    style = params.get("style") or "original"
    if style not in STYLE_NAMES:
        raise ApiError(400, "未知的风格")
    return cost + (STYLE_EXTRA if style != "original" else 0)

def find_template(tid):
    if not tid:
        return None
    for t in TEMPLATES:
        if t["id"] == tid:
            return t
    raise ApiError(404, "模板不存在")

def gallery_of(t):
    """The paths GenerationTask.from shows as the gallery, for each type."""
    a = t["assets"]
    if t["type"] in ("scene_emoji", "grid_video"):
        return list(a.get("gifs", []))
    if t["type"] == "creative_sticker":
        return list(a.get("cutout_paths", [])) or ([a["sheet"]] if a.get("sheet") else [])
    return [a["gif"]] if a.get("gif") else []

def deliver(t):
    if t["source_kind"] == "video":
        data, ext = tinted_png(FILES.get(t["source"], b"") + t["id"].encode(), 240, stripes=True), "png"
    else:
        data, ext = FILES.get(t["source"], b""), sniff(FILES.get(t["source"], b"")) or "png"
    base = f"/outputs/{t['id']}/"
    n = count_of(t["type"], t["parameters"]) if t["type"] in MULTI else 1
    copies = [put_file(f"{base}{i + 1:02d}.{ext}", data) for i in range(n)]
    if t["type"] in ("scene_emoji", "grid_video"):
        t["assets"]["gifs"] = copies
    elif t["type"] == "creative_sticker":
        t["assets"]["cutout_paths"] = copies
        t["assets"]["sheet"] = put_file(f"{base}sheet.{ext}", data)
    else:
        t["assets"]["gif"] = copies[0]
    t["delivered_at"] = time.time()

def advance(t, now):
    """Moves a task through its stages by the time passed since it was (re)queued."""
    while t["status"] not in ("delivered", "failed"):
        nxt = STAGE_INDEX[t["status"]] + 1
        at = t["started"] + nxt * STEP
        if now < at:
            return
        if nxt == 1 and t["source_kind"] is None:
            t["failed_progress"] = 5
            t["status"] = "failed"
            t["events"].append({"status": "failed", "at": stamp(at),
                                "message": "上传的文件不是可识别的图片，无法制作"})
            if t["cost"]:
                ledger_add(USERS[t["user"]], t["cost"], f"「{LABELS[t['type']]}」制作中断，退回")
            return
        if STAGES[nxt][0] == "delivered":
            deliver(t)
        t["status"] = STAGES[nxt][0]
        t["events"].append({"status": t["status"], "at": stamp(at), "message": STAGES[nxt][1]})

def tick():
    with LOCK:
        now = time.time()
        for t in list(TASKS.values()):
            advance(t, now)

def progress_of(t, now):
    s = t["status"]
    if s in ("delivered", "failed"):
        return 100 if s == "delivered" else t.get("failed_progress", 0)
    frac = min(1.0, max(0.0, (now - t["started"]) / STEP - STAGE_INDEX[s]))
    return {"queued": int(5 * frac), "generating": 10 + int(70 * frac), "auto_qc": 85 + int(10 * frac)}[s]

def task_json(t):
    return {"id": t["id"], "type": t["type"], "status": t["status"], "progress": progress_of(t, time.time()),
            "cost": t["cost"], "source": t["source"], "assets": dict(t["assets"], source=t["source"]),
            "parameters": t["parameters"], "events": list(t["events"]), "qc_issues": [], "review_reason": "",
            "created_at": stamp(t["created"]), "lucky_draw": t["lucky"],
            "template_title": t["parameters"].get("template_title", "")}

def new_task(u, ttype, params, cost, upload, lucky=False):
    filename, mime, data = upload
    tid = new_id()
    kind = "image" if sniff(data) else ("video" if ttype in VIDEO_OK and is_video(data, filename, mime) else None)
    ext = sniff(data) or (ext_of(filename) if ext_of(filename) in VIDEO_EXT else "bin")
    now = time.time()
    t = {"id": tid, "user": u["id"], "type": ttype, "status": "queued", "cost": cost, "parameters": params,
         "source": put_file(f"/uploads/{u['id']}/{tid}.{ext}", data), "source_kind": kind, "assets": {},
         "created": now, "started": now, "lucky": lucky, "delivered_at": None,
         "events": [{"status": "queued", "at": stamp(now), "message": STAGES[0][1]}]}
    TASKS[tid] = t
    return t

# ── artworks and albums ──

def artworks_of(u):
    hidden = u["hidden"]
    done = [t for t in TASKS.values() if t["user"] == u["id"] and t["status"] == "delivered"]
    done.sort(key=lambda t: (t["delivered_at"], t["created"]), reverse=True)
    return [{"task_id": t["id"], "type": t["type"], "path": p, "created_at": stamp(t["delivered_at"])}
            for t in done for p in gallery_of(t) if p not in hidden]

def visible(u, item):
    t = TASKS.get(item.get("task_id"))
    return (t is not None and t["user"] == u["id"] and t["status"] == "delivered"
            and item.get("path") in gallery_of(t) and item["path"] not in u["hidden"])

def album_items(a):
    return [i for i in a["items"] if visible(USERS[a["user"]], i)]

def album_json(a):
    items = album_items(a)
    return {"id": a["id"], "name": a["name"], "items": items, "item_count": len(items),
            "cover": items[0]["path"] if items else "", "created_at": stamp(a["created"])}

def items_of(body):
    items = body.get("items")
    if not isinstance(items, list) or not all(isinstance(i, dict) for i in items):
        raise ApiError(400, "items 需为作品列表")
    return [{"task_id": str(i.get("task_id", "")), "path": str(i.get("path", ""))} for i in items]

def owned(store, key, req, what):
    """The signed-in user's record from TASKS/ALBUMS/FEEDBACK, or a 404."""
    rec = store.get(key)
    if not rec or rec["user"] != req.user["id"]:
        raise ApiError(404, f"{what}不存在")
    return rec

def page(rows, q, default_limit):
    try:
        limit, offset = int(q.get("limit", default_limit)), int(q.get("offset", 0))
    except ValueError:
        raise ApiError(400, "limit/offset 需为整数")
    if limit < 0 or offset < 0:
        raise ApiError(400, "limit/offset 不能为负数")
    return rows[offset:offset + limit]

def kit_json(a):
    return dict(a["kit"], sticker_count=len(album_items(a)))

# ── feedback ──

def feedback_json(f, admin=False):
    staff = [m for m in f["messages"] if m["sender"] == "staff"]
    out = {k: f[k] for k in ("id", "category", "content", "images", "contact", "status", "created_at")}
    out.update(reply=staff[-1]["content"] if staff else "", replied_at=staff[-1]["created_at"] if staff else "",
               messages=[dict(m) for m in f["messages"]])
    if admin:
        out["account"] = USERS[f["user"]]["account"] if f["user"] in USERS else ""
    return out

def add_message(f, sender, content):
    f["messages"].append({"id": new_id(), "sender": sender, "from": "admin" if sender == "staff" else "user",
                          "content": content, "created_at": stamp()})

# ── request plumbing ──

ROUTES = []

def route(method, pattern, auth=True):
    def deco(fn):
        for m in method.split("|"):
            ROUTES.append((m, re.compile("^" + pattern + "$"), auth, fn))
        return fn
    return deco

class Request:
    def __init__(self, method, path, query, headers, body):
        self.method, self.path, self.query, self.headers, self.body = method, path, query, headers, body
        self.user = None

    def json(self):
        if not self.body.strip():
            return {}
        try:
            data = json.loads(self.body.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "请求格式不正确")
        if not isinstance(data, dict):
            raise ApiError(400, "请求格式不正确")
        return data

    def form(self):
        """(fields, files) from a multipart body; files map a name to [(filename, mime, bytes)]."""
        ctype = self.headers.get("Content-Type") or ""
        if "multipart/" not in ctype and not self.body.startswith(b"--"):   # JSON fields, no files
            return {k: v if isinstance(v, str) else json.dumps(v) for k, v in self.json().items()}, {}
        m = re.search(r'boundary="?([^";]+)"?', ctype)
        boundary = m.group(1).encode() if m else self.body[2:self.body.find(b"\r\n")]
        fields, files = {}, {}
        for part in self.body.split(b"--" + boundary)[1:]:
            if part.startswith(b"--"):
                break
            head, _, data = part[2:].partition(b"\r\n\r\n")
            data = data[:-2] if data.endswith(b"\r\n") else data
            head = head.decode("utf-8", "replace")
            name = re.search(r'[;\s]name="([^"]*)"', head)
            fname = re.search(r'filename="([^"]*)"', head)
            mime = re.search(r"(?i)content-type:\s*([^\r\n;]+)", head)
            if not name:
                continue
            if fname:
                files.setdefault(name.group(1), []).append(
                    (fname.group(1), mime.group(1).strip() if mime else "", data))
            else:
                fields[name.group(1)] = data.decode("utf-8", "replace")
        return fields, files

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StubApi/1.0"

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_PUT(self): self.dispatch("PUT")
    def do_PATCH(self): self.dispatch("PATCH")
    def do_DELETE(self): self.dispatch("DELETE")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def dispatch(self, method):
        url = urlsplit(self.path)
        req = Request(method, unquote(url.path).rstrip("/") or "/", dict(parse_qsl(url.query)), self.headers,
                      self.read_body())
        try:
            with LOCK:
                tick()
                result = self.route(req)
            status = 200
            if isinstance(result, tuple):
                status, result = result
        except ApiError as e:
            status, result = e.status, {"detail": e.detail}
        except Exception:
            traceback.print_exc()
            status, result = 500, {"detail": "服务器内部错误"}
        if isinstance(result, Raw):
            body, ctype = result.data, result.ctype
        else:
            body, ctype = json.dumps(result, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if isinstance(result, Raw) and result.filename:
            self.send_header("Content-Disposition", f'attachment; filename="{result.filename}"')
        self.end_headers()
        self.wfile.write(body)

    def route(self, req):
        if req.method == "GET" and req.path.startswith(("/uploads/", "/outputs/")):
            data = FILES.get(req.path)
            if data is None:
                raise ApiError(404, "文件不存在")
            return Raw(data, CTYPES.get(ext_of(req.path), "application/octet-stream"))
        for method, pattern, auth, fn in ROUTES:
            m = pattern.match(req.path)
            if m and method == req.method:
                h = req.headers.get("Authorization") or ""
                if auth is True or (auth == "optional" and h):   # the catalogue reads need no token
                    uid = TOKENS.get(h[7:].strip()) if h.startswith("Bearer ") else None
                    if uid not in USERS:
                        raise ApiError(401, "登录已失效，请重新登录")
                    req.user = USERS[uid]
                return fn(req, *m.groups())
        raise ApiError(404, "接口不存在")

# ── auth and profile ──

@route("POST", "/api/auth/register", auth=False)
def register(req):
    b = req.json()
    account = str(b.get("account") or "").strip().lower()
    if not (re.fullmatch(r"1[3-9]\d{9}", account) or re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", account)):
        raise ApiError(400, "请输入正确的手机号或邮箱")
    password = str(b.get("password") or "")
    if len(password) < 6:
        raise ApiError(400, "密码至少需要 6 位")
    nickname = text(b.get("nickname"), 20, "昵称", required=True)
    if account in ACCOUNTS:
        raise ApiError(409, "该账号已注册，请直接登录")
    uid, salt = new_id(), secrets.token_hex(8)
    u = {"id": uid, "account": account, "nickname": nickname, "role": "user", "balance": 0, "avatar": "",
         "salt": salt, "pw": hash_pw(password, salt), "ledger": [], "hidden": set(), "created_at": stamp()}
    USERS[uid], ACCOUNTS[account] = u, uid
    ledger_add(u, START_BALANCE, "新用户赠送")
    return user_json(u)

@route("POST", "/api/auth/login", auth=False)
def login(req):
    b = req.json()
    u = USERS.get(ACCOUNTS.get(str(b.get("account") or "").strip().lower()))
    if not u or hash_pw(str(b.get("password") or ""), u["salt"]) != u["pw"]:
        raise ApiError(401, "账号或密码错误")
    token = secrets.token_urlsafe(24)
    TOKENS[token] = u["id"]
    return {"token": token, "user": user_json(u)}

@route("GET", "/api/auth/me")
def me(req):
    return user_json(req.user)

@route("POST|PATCH", "/api/auth/profile")
@route("PATCH", "/api/auth/me")
def update_profile(req):
    fields, files = req.form()
    u = req.user
    if "nickname" not in fields and not files.get("avatar"):
        raise ApiError(400, "没有要修改的内容")
    nickname = text(fields["nickname"], 20, "昵称", required=True) if "nickname" in fields else None
    if files.get("avatar"):
        data = files["avatar"][0][2]
        ext = sniff(data)
        if not ext:
            raise ApiError(400, "头像不是有效的图片")
        drop_files(f"/uploads/avatars/{u['id']}_")
        u["avatar"] = put_file(f"/uploads/avatars/{u['id']}_{int(time.time() * 1000)}.{ext}", data)
    if nickname is not None:
        u["nickname"] = nickname
    return user_json(u)

@route("DELETE", "/api/auth/account")
def delete_account(req):
    uid = req.user["id"]
    for store in (TASKS, ALBUMS, FEEDBACK):
        for key in [k for k, v in store.items() if v["user"] == uid]:
            drop_files(f"/outputs/{key}/")
            drop_files(f"/outputs/wechat/{key}/")
            del store[key]
    for tok in [t for t, v in TOKENS.items() if v == uid]:
        del TOKENS[tok]
    drop_files(f"/uploads/{uid}/")
    drop_files(f"/uploads/avatars/{uid}_")
    del ACCOUNTS[req.user["account"]], USERS[uid]
    return {"ok": True}

# ── catalogue and credits ──

@route("GET", "/api/templates", auth="optional")
def templates(req):
    return [template_json(t) for t in TEMPLATES]

@route("GET", "/api/templates/daily", auth="optional")
def template_daily(req):
    return template_json(daily_template())

@route("GET", "/api/art-styles", auth="optional")
def art_styles(req):
    return [{"id": sid, "name": name, "sample": f"/outputs/seed/style_{sid}.png",
             "extra_cost": STYLE_EXTRA if sid != "original" else 0} for sid, name in STYLES]

@route("GET", "/api/credits/packages", auth="optional")
def credit_packages(req):
    return {"rate": RATE, "packages": PACKAGES}

@route("GET", "/api/credits/ledger")
def ledger(req):
    return req.user["ledger"]

@route("POST", "/api/credits/quote")
def credit_quote(req):
    b = req.json()
    params = b.get("parameters") or {}
    if not isinstance(params, dict):
        raise ApiError(400, "parameters 需为对象")
    cost = quote(str(b.get("task_type") or ""), params)
    return {"cost": cost, "balance": req.user["balance"], "enough": req.user["balance"] >= cost}

# ── tasks and the lucky draw ──

def lucky_status(u):
    drawn = DRAWS.get(today(), {})
    return {"enabled": True, "drawn_today": u["id"] in drawn, "total": DRAWS_PER_DAY, "claimed": len(drawn),
            "remaining": max(0, DRAWS_PER_DAY - len(drawn)), "date": today()}

def lucky_draw(u, fields, upload):
    st = lucky_status(u)
    if st["drawn_today"]:
        raise ApiError(409, "今天已经抽过啦，明天再来")
    if st["remaining"] <= 0:
        raise ApiError(409, "今天的名额已经抽完啦")
    sid, name = random.choice([s for s in STYLES if s[0] != "original"])
    ttype = fields.get("task_type") if fields.get("task_type") in PRICES else "dynamic_emoji"
    params = {"style": sid, "style_name": name, "template_title": name, "lucky_draw": True}
    t = new_task(u, ttype, params, 0, upload, lucky=True)
    DRAWS.setdefault(today(), {})[u["id"]] = t["id"]
    return t

def upload_of(files, *names):
    for n in names:
        if files.get(n) and files[n][0][2]:
            return files[n][0]
    raise ApiError(400, "请先上传图片或视频")

@route("POST", "/api/tasks")
def create_task(req):
    fields, files = req.form()
    u = req.user
    try:
        params = json.loads(fields.get("parameters") or "{}")
    except ValueError:
        raise ApiError(400, "parameters 不是合法的 JSON")
    if not isinstance(params, dict):
        raise ApiError(400, "parameters 需为对象")
    upload = upload_of(files, "file", "image", "video")
    if "true" in (req.query.get("lucky_draw"), fields.get("lucky_draw")):
        return task_json(lucky_draw(u, fields, upload))
    tpl = find_template(req.query.get("template") or fields.get("template_id") or fields.get("template"))
    if tpl:
        ttype, cost = tpl["task_type"], tpl["cost"]
        params.update(template_id=tpl["id"], template_title=tpl["title"])
    else:
        ttype = fields.get("task_type") or ""
        cost = quote(ttype, params)
    count_of(ttype, params)
    charge(u, cost, f"制作「{tpl['title'] if tpl else LABELS[ttype]}」")
    return task_json(new_task(u, ttype, params, cost, upload))

@route("GET", "/api/tasks")
def list_tasks(req):
    q, uid = req.query, req.user["id"]
    rows = [t for t in TASKS.values() if t["user"] == uid]
    if q.get("status"):
        wanted = set()
        for s in q["status"].split(","):
            wanted |= {"done": {"delivered"}, "working": {"queued", "generating", "auto_qc"}}.get(s, {s})
        rows = [t for t in rows if t["status"] in wanted]
    rows.sort(key=lambda t: t["created"], reverse=q.get("newest_first") == "true")
    return [task_json(t) for t in page(rows, q, len(rows))]

@route("GET", "/api/tasks/([^/]+)")
def get_task(req, tid):
    return task_json(owned(TASKS, tid, req, "任务"))

@route("DELETE", "/api/tasks/([^/]+)")
def delete_task(req, tid):
    owned(TASKS, tid, req, "任务")
    del TASKS[tid]
    drop_files(f"/outputs/{tid}/")
    return {"ok": True}

@route("POST", "/api/tasks/([^/]+)/retry")
def retry_task(req, tid):
    t = owned(TASKS, tid, req, "任务")
    if t["status"] not in ("failed", "rejected"):
        raise ApiError(409, "只有制作中断的任务可以重试")
    charge(req.user, t["cost"], f"重试「{LABELS[t['type']]}」")
    t.update(status="queued", started=time.time(), assets={})
    t["events"].append({"status": "queued", "at": stamp(), "message": "已重新排队"})
    return task_json(t)

@route("GET", "/api/tasks/([^/]+)/wechat-pack")
def task_pack(req, tid):
    t = owned(TASKS, tid, req, "任务")
    if t["status"] != "delivered":
        raise ApiError(409, "作品还没有制作完成")
    entries = [(f"{i + 1:02d}.{ext_of(p)}", FILES[p]) for i, p in enumerate(gallery_of(t))]
    return Raw(zip_bytes(entries), "application/zip", f"{tid[:8]}_wechat.zip")

# ── lucky draw ──

@route("GET", "/api/lucky-draw")
@route("GET", "/api/lucky-draw/status")
def lucky_draw_status(req):
    return lucky_status(req.user)

@route("POST", "/api/lucky-draw")
@route("POST", "/api/lucky-draw/draw")
def lucky_draw_with_image(req):
    """A refused draw is a 200 with ok=false and a reason, as LuckyDrawScreen reads it."""
    fields, files = req.form()
    try:
        t = lucky_draw(req.user, fields, upload_of(files, "file", "image"))
    except ApiError as e:
        return {"ok": False, "reason": e.detail, "playlist": None, "status": lucky_status(req.user)}
    title = t["parameters"]["template_title"]
    return {"ok": True, "reason": None, "playlist": {"id": t["id"], "title": title}, "task": task_json(t),
            "status": lucky_status(req.user)}

# ── artworks ──

@route("GET", "/api/artworks")
def artworks(req):
    rows = artworks_of(req.user)
    items = page(rows, req.query, 60)
    return {"total": len(rows), "items": items, "artworks": items}

@route("POST", "/api/artworks/delete")
def delete_artworks(req):
    u = req.user
    items = [i for i in items_of(req.json()) if visible(u, i)]
    u["hidden"].update(i["path"] for i in items)
    return {"ok": True, "deleted": len(items)}

@route("GET", "/api/artworks/hidden")
def hidden_artworks(req):
    return {"hidden": sorted(req.user["hidden"])}

# ── albums ──

def user_albums(u):
    return sorted((a for a in ALBUMS.values() if a["user"] == u["id"]), key=lambda a: a["created"], reverse=True)

@route("GET", "/api/albums")
def albums(req):
    rows = [album_json(a) for a in user_albums(req.user)]
    if "limit" not in req.query and "offset" not in req.query:
        return rows
    items = page(rows, req.query, 20)
    return {"total": len(rows), "albums": items, "items": items}

@route("GET", "/api/albums/page")
def albums_page(req):
    rows = [album_json(a) for a in user_albums(req.user)]
    items = page(rows, req.query, 20)
    return {"total": len(rows), "items": items, "albums": items}

@route("POST", "/api/albums")
def create_album(req):
    name = text(req.json().get("name"), 20, "相册名称", required=True)
    aid = new_id()
    ALBUMS[aid] = {"id": aid, "user": req.user["id"], "name": name, "items": [], "created": time.time(),
                   "kit": {"name": "", "intro": "", "copyright": "", "banner": "", "cover": "", "icon": "",
                           "updated_at": ""}}
    return album_json(ALBUMS[aid])

@route("POST", "/api/albums/delete")
def delete_albums(req):
    ids = req.json().get("ids")
    if not isinstance(ids, list):
        raise ApiError(400, "ids 需为相册 ID 列表")
    for aid in ids:
        owned(ALBUMS, str(aid), req, "相册")
    for aid in ids:
        drop_files(f"/outputs/wechat/{aid}/")
        ALBUMS.pop(str(aid), None)
    return {"ok": True, "deleted": len(ids)}

@route("DELETE", "/api/albums/([^/]+)")
def delete_album(req, aid):
    owned(ALBUMS, aid, req, "相册")
    drop_files(f"/outputs/wechat/{aid}/")
    del ALBUMS[aid]
    return {"ok": True}

@route("POST", "/api/albums/([^/]+)/items")
def add_album_items(req, aid):
    a, u = owned(ALBUMS, aid, req, "相册"), req.user
    items = items_of(req.json())
    if not all(visible(u, i) for i in items):
        raise ApiError(400, "有作品不存在或已删除")
    a["items"] += [i for n, i in enumerate(items) if i not in a["items"] and i not in items[:n]]
    return album_json(a)

@route("GET", "/api/albums/([^/]+)/wechat-pack")
def album_pack(req, aid):
    items = album_items(owned(ALBUMS, aid, req, "相册"))
    if not items:
        raise ApiError(409, "相册里还没有作品")
    entries = [(f"{n + 1:02d}.{ext_of(i['path'])}", FILES[i["path"]]) for n, i in enumerate(items)]
    return Raw(zip_bytes(entries), "application/zip", f"album_{aid[:8]}_wechat.zip")

@route("GET", "/api/albums/([^/]+)/wechat-publish")
def get_kit(req, aid):
    return kit_json(owned(ALBUMS, aid, req, "相册"))

@route("PUT", "/api/albums/([^/]+)/wechat-publish")
def save_kit(req, aid):
    a, b = owned(ALBUMS, aid, req, "相册"), req.json()
    k = a["kit"]
    k["name"] = text(b.get("title", b.get("name")), 8, "名称")
    k["intro"] = text(b.get("intro"), 80, "介绍")
    k["copyright"] = text(b.get("copyright"), 10, "版权")
    k["updated_at"] = stamp()
    return kit_json(a)

@route("POST", "/api/albums/([^/]+)/wechat-publish")
@route("POST", "/api/albums/([^/]+)/wechat-publish/generate")
def generate_kit(req, aid):
    a, b = owned(ALBUMS, aid, req, "相册"), req.json()
    parts = b.get("parts")
    if not isinstance(parts, list) or not parts:
        raise ApiError(400, "parts 需为非空列表")
    known = ("copy", "banner", "cover", "icon")
    if any(p not in known + ("all",) for p in parts):
        raise ApiError(400, "未知的制作部分：" + "、".join(str(p) for p in parts if p not in known + ("all",)))
    wanted = set(known) if "all" in parts else set(parts)
    items, k = album_items(a), a["kit"]
    if not items:
        raise ApiError(409, "相册里还没有作品，先放几张进去吧")
    if "copy" in wanted:
        name = "".join(ch for ch in a["name"] if ch.isalnum())[:8] or "我的表情"
        k["name"] = name
        k["intro"] = f"{name}，一组 {len(items)} 张的表情，陪你聊天的每一刻。"[:80]
        k["copyright"] = "".join(ch for ch in req.user["nickname"] if ch.isalnum())[:10] or "原创作者"
    for n, part in enumerate(("banner", "cover", "icon")):
        if part not in wanted:
            continue
        src = items[n % len(items)]["path"]
        if k[part]:
            FILES.pop(k[part], None)
        k[part] = put_file(f"/outputs/wechat/{aid}/{part}.{ext_of(src)}", FILES[src])
    k["updated_at"] = stamp()
    return kit_json(a)

@route("GET", "/api/albums/([^/]+)/wechat-publish/pack")
def publish_pack(req, aid):
    a = owned(ALBUMS, aid, req, "相册")
    k, items = a["kit"], album_items(a)
    missing = [label for key, label in (("name", "名称"), ("banner", "横幅"), ("cover", "封面"), ("icon", "图标"))
               if not k[key]]
    if missing or not items:
        raise ApiError(409, "还缺少：" + "、".join(missing or ["表情"]))
    info = f"名称：{k['name']}\n介绍：{k['intro']}\n版权：{k['copyright']}\n".encode("utf-8")
    entries = [("info.txt", info)] + [(f"{p}.{ext_of(k[p])}", FILES[k[p]]) for p in ("banner", "cover", "icon")]
    entries += [(f"stickers/{n + 1:02d}.{ext_of(i['path'])}", FILES[i["path"]]) for n, i in enumerate(items)]
    return Raw(zip_bytes(entries), "application/zip", f"album_{aid[:8]}_wechat_publish.zip")

# ── feedback ──

@route("POST", "/api/feedback")
def submit_feedback(req):
    fields, files = req.form()
    category = fields.get("category") or "other"
    if category not in ("bug", "suggestion", "other"):
        raise ApiError(400, "未知的反馈类型")
    content = text(fields.get("content"), 1000, "反馈内容", required=True)
    contact = text(fields.get("contact"), 50, "联系方式")
    images = [f for f in files.get("images", []) + files.get("image", []) if f[2]]
    if len(images) > 3:
        raise ApiError(400, "最多上传 3 张截图")
    if not all(sniff(f[2]) for f in images):
        raise ApiError(400, "截图不是有效的图片")
    fid, uid = new_id(), req.user["id"]
    paths = [put_file(f"/uploads/{uid}/feedback_{fid}_{n + 1}.{sniff(f[2])}", f[2]) for n, f in enumerate(images)]
    FEEDBACK[fid] = {"id": fid, "user": uid, "category": category, "content": content, "contact": contact,
                     "images": paths, "status": "pending", "created_at": stamp(), "messages": []}
    return feedback_json(FEEDBACK[fid])

@route("GET", "/api/feedback")
@route("GET", "/api/feedback/mine")
def my_feedback(req):
    return [feedback_json(f) for f in reversed(list(FEEDBACK.values())) if f["user"] == req.user["id"]]

@route("POST", "/api/feedback/([^/]+)/reply")
def follow_up(req, fid):
    f = owned(FEEDBACK, fid, req, "反馈")
    if not any(m["sender"] == "staff" for m in f["messages"]):
        raise ApiError(409, "客服回复后才能继续补充")
    add_message(f, "user", text(req.json().get("content"), 1000, "补充内容", required=True))
    f["status"] = "pending"
    return feedback_json(f)

@route("GET", "/stub/admin/feedback", auth=False)
def admin_feedback(req):
    return [feedback_json(f, admin=True) for f in reversed(list(FEEDBACK.values()))]

@route("POST", "/stub/admin/feedback/([^/]+)/reply", auth=False)
def admin_reply(req, fid):
    f = FEEDBACK.get(fid)
    if not f:
        raise ApiError(404, "反馈不存在")
    b = req.json()
    add_message(f, "staff", text(b.get("content"), 1000, "回复内容", required=True))
    f["status"] = "resolved" if b.get("resolve") else "replied"
    return feedback_json(f, admin=True)

def main(argv):
    global STEP
    ap = argparse.ArgumentParser(description="Stub API server, a stand-in for the app's backend.")
    ap.add_argument("port", type=int, help="port on 127.0.0.1; 0 picks a free one")
    ap.add_argument("--step", type=float, default=STEP, help="seconds per task stage (default %(default)s)")
    args = ap.parse_args(argv)
    if args.step <= 0:
        ap.error("--step must be above 0")
    STEP = args.step
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://127.0.0.1:{server.server_port}", flush=True)

    def ticker():
        while True:
            time.sleep(min(0.25, STEP / 4))
            tick()
    threading.Thread(target=ticker, daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main(sys.argv[1:])

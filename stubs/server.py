#!/usr/bin/env python3
"""Stand-in for the reader app's backend, which cannot be had: a small working server for every
endpoint of WebAPIService, on this machine at the app's base_url (http://localhost:8090/api/).

It keeps real state in <data>/state.json (accounts, sessions, linked stores, ratings, uploaded
book files) and reads its e-store catalogue from seed.json beside it. Every reply is computed from
the request and that state. Errors answer {"message": ...}, field errors as a map in "message".

    python3 stubs/server.py [--port 8090] [--data DIR] [--without PATH ...]

--without makes the server answer 404 for an endpoint, as a server version without it would.
"""
import argparse
import datetime
import email.parser
import email.policy
import hashlib
import json
import os
import re
import secrets
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
LOCK = threading.Lock()


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


SERVER_TS, APP_TS = "%Y-%m-%d %H:%M:%S", "%d-%m-%Y %H:%M:%S"


def now():
    return time.strftime(SERVER_TS, time.gmtime())


def app_ts(ts):
    """Timestamps go out in the app's own format, which the app turns back into the server's."""
    return datetime.datetime.strptime(ts, SERVER_TS).strftime(APP_TS)


def later(ts):
    return (datetime.datetime.strptime(ts, SERVER_TS) + datetime.timedelta(seconds=1)).strftime(SERVER_TS)


def slug(title):
    return re.sub(r"[^a-z0-9]+", "-", title.lower()).strip("-")


def book_pdf(book):
    """A one-page PDF that shows the book's title."""
    text = "BT /F1 24 Tf 72 720 Td (%s) Tj ET" % book["title"].replace("(", "").replace(")", "")
    objects = [
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R "
        "/Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text),
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    ]
    out, offsets = "%PDF-1.4\n", []
    for i, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += "%d 0 obj\n%s\nendobj\n" % (i, body)
    xref = len(out)
    out += "xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    out += "".join("%010d 00000 n \n" % o for o in offsets)
    out += "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    return out.encode("latin-1")


def book_cover(book):
    """A placeholder cover: a PNG filled with one colour, taken from a hash of the book's title."""
    width, height = 60, 90
    rgb = hashlib.md5(book["title"].encode()).digest()[:3]
    rows = (b"\0" + rgb * width) * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def book_json(book):
    """The book's own JSON file: its reading state, empty until a reader uploads a version."""
    return json.dumps({"book_id": book["id"], "title": book["title"], "notes": [], "last_page": 0}).encode()


class Store:
    def __init__(self, data_dir):
        self.dir = data_dir
        os.makedirs(os.path.join(data_dir, "files"), exist_ok=True)
        with open(os.path.join(HERE, "seed.json")) as f:
            self.seed = json.load(f)
        self.books = {b["id"]: b for b in self.seed["books"]}
        self.stores = {s["id"]: s for s in self.seed["stores"]}
        path = os.path.join(data_dir, "state.json")
        if os.path.exists(path):
            with open(path) as f:
                self.state = json.load(f)
        else:
            self.state = {"next_id": 1, "users": {}, "sessions": {}}

    def save(self):
        path = os.path.join(self.dir, "state.json")
        with open(path + ".tmp", "w") as f:
            json.dump(self.state, f)
        os.replace(path + ".tmp", path)

    def user_by_email(self, mail):
        return next((u for u in self.state["users"].values() if u["email"].lower() == mail.lower()), None)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    db = None
    without = ()

    def log_message(self, fmt, *args):
        pass

    # ---- plumbing -------------------------------------------------------------------------
    def base(self):
        return "http://" + (self.headers.get("Host") or "localhost:%d" % self.server.server_port)

    def send(self, status, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        raw = self.raw
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/form-data"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
            fields, files = {}, {}
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if part.get_filename():
                    files[name] = (part.get_filename(), part.get_payload(decode=True))
                else:
                    fields[name] = part.get_payload(decode=True).decode()
            return fields, files
        return (json.loads(raw) if raw else {}), {}

    def session_user(self):
        auth = self.headers.get("Authorization", "")
        token = auth.split(" ", 1)[1] if " " in auth else ""
        uid = self.db.state["sessions"].get(token)
        if uid is None:
            raise ApiError(401, "Invalid token.")
        return token, self.db.state["users"][uid]

    def json_url(self, user, book_id):
        """The user's latest uploaded version of a book's JSON file, else the book's own."""
        own = user["files"].get(str(book_id))
        return own["url"] if own else "%s/media/books/%d/%s.json" % (self.base(), book_id, slug(self.db.books[book_id]["title"]))

    def profile(self, user, token):
        books = []
        for sid in user["stores"]:
            for bid in self.db.stores[int(sid)]["books"]:
                b = self.db.books[bid]
                books.append({
                    "id": bid, "title": b["title"], "author": b["author"], "publisher": b["publisher"],
                    "eisbn": b["eisbn"], "cover": "/covers/%d.jpg" % bid,
                    "pdf": "%s/media/books/%d/%s.pdf" % (self.base(), bid, slug(b["title"])),
                    "json_file": self.json_url(user, bid),
                    "isUpdated": False, "isDownloaded": False,
                    "sync_ts": app_ts(self.server_ts(user, str(bid))),
                    "enc_key": hashlib.sha256(("%s:%d" % (user["id"], bid)).encode()).hexdigest()[:16],
                })
        return {"id": user["id"], "email": user["email"], "name": user["name"], "image": user["image"],
                "rating": user["rating"], "token": token,
                "stores": [{"id": int(s), "store": self.db.stores[int(s)]["name"]} for s in user["stores"]],
                "books": books}

    def new_session(self, user):
        token = secrets.token_hex(20)
        self.db.state["sessions"][token] = str(user["id"])
        return token

    def save_image(self, user, files):
        if "image" in files:
            name, data = files["image"]
            fname = "%s_%s" % (user["id"], os.path.basename(name))
            with open(os.path.join(self.db.dir, "files", "profiles_" + fname), "wb") as f:
                f.write(data)
            user["image"] = "/media/profiles/" + fname

    # ---- routing --------------------------------------------------------------------------
    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def route(self, method):
        path = unquote(urlparse(self.path).path)
        # read the whole request first, so a refused one leaves nothing behind on the connection
        self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            with LOCK:
                if path.startswith("/api/"):
                    endpoint = path[len("/api/"):]
                    if any(endpoint.startswith(w) for w in self.without):
                        raise ApiError(404, "Not found.")
                    for verb, pattern, fn in ROUTES:
                        m = re.fullmatch(pattern, endpoint)
                        if m and verb == method:
                            status, reply = fn(self, *m.groups())
                            self.db.save()
                            return self.send(status, reply)
                elif method == "GET" and path.startswith(("/media/", "/covers/")):
                    return self.media(path)
                raise ApiError(404, "Not found.")
        except ApiError as e:
            self.send(e.status, {"message": e.message})

    def media(self, path):
        m = re.fullmatch(r"/covers/(\d+)\.jpg", path)
        if m and int(m.group(1)) in self.db.books:
            return self.send(200, book_cover(self.db.books[int(m.group(1))]), "image/png")
        m = re.fullmatch(r"/media/books/(\d+)/([^/]+)\.(pdf|json)", path)
        if m and int(m.group(1)) in self.db.books and m.group(2) == slug(self.db.books[int(m.group(1))]["title"]):
            b = self.db.books[int(m.group(1))]
            if m.group(3) == "pdf":
                return self.send(200, book_pdf(b), "application/pdf")
            return self.send(200, book_json(b))
        m = re.fullmatch(r"/media/(users/\d+/\d+/[^/]+\.json|profiles/[^/]+)", path)
        if m:
            local = os.path.join(self.db.dir, "files", m.group(1).replace("/", "_"))
            if os.path.exists(local):
                with open(local, "rb") as f:
                    return self.send(200, f.read(), "application/json" if local.endswith(".json") else "image/*")
        raise ApiError(404, "Not found.")

    # ---- endpoints ------------------------------------------------------------------------
    def registration(self):
        fields, files = self.body()
        errors = {}
        mail, name, password = fields.get("email", "").strip(), fields.get("name", "").strip(), fields.get("password", "")
        if not EMAIL.match(mail):
            errors["email"] = ["Enter a valid email address."]
        elif self.db.user_by_email(mail):
            errors["email"] = ["A user with this email already exists."]
        if not name:
            errors["name"] = ["This field may not be blank."]
        if len(password) < 6:
            errors["password"] = ["Ensure this field has at least 6 characters."]
        if errors:
            raise ApiError(400, errors)
        uid = str(self.db.state["next_id"])
        self.db.state["next_id"] += 1
        user = {"id": int(uid), "email": mail, "name": name, "password": password, "image": None, "rating": "0",
                "stores": {}, "sync": {}, "files": {}, "device": fields.get("device_id", ""), "fcm": ""}
        self.db.state["users"][uid] = user
        self.save_image(user, files)
        return 201, self.profile(user, self.new_session(user))

    def login(self):
        body, _ = self.body()
        user = self.db.user_by_email(str(body.get("email", "")))
        if not user or user["password"] != body.get("password"):
            raise ApiError(400, "Invalid email or password.")
        user["device"] = body.get("device_id", "")
        return 200, self.profile(user, self.new_session(user))

    def logout(self):
        token, _ = self.session_user()
        del self.db.state["sessions"][token]
        return 200, {"message": "Logged out."}

    def change_password(self):
        _, user = self.session_user()
        body, _ = self.body()
        if body.get("old_password") != user["password"]:
            raise ApiError(400, {"old_password": ["Your current password is wrong."]})
        if len(body.get("new_password", "")) < 8:
            raise ApiError(400, {"new_password": ["Ensure this field has at least 8 characters."]})
        user["password"] = body["new_password"]
        return 200, {"message": "Your password has been changed."}

    def forgot_password(self):
        body, _ = self.body()
        user = self.db.user_by_email(str(body.get("email", "")))
        if not user:
            raise ApiError(400, "No account uses this email.")
        return 200, {"message": "A reset link has been sent to %s." % user["email"]}

    def update_profile(self):
        token, user = self.session_user()
        fields, files = self.body()
        if not fields.get("name", "").strip():
            raise ApiError(400, {"name": ["This field may not be blank."]})
        mail = fields.get("email", "").strip()
        other = self.db.user_by_email(mail)
        if not EMAIL.match(mail) or (other and other is not user):
            raise ApiError(400, {"email": ["Enter a valid email address."]})
        user["name"], user["email"] = fields["name"].strip(), mail
        self.save_image(user, files)
        return 200, self.profile(user, token)

    def list_stores(self):
        return 200, [{"id": s["id"], "name": s["name"]} for s in self.db.seed["stores"]]

    def list_books(self):
        _, user = self.session_user()
        return 200, self.profile(user, "")["books"]

    def add_store(self, store_id):
        token, user = self.session_user()
        body, _ = self.body()
        if int(store_id) not in self.db.stores:
            raise ApiError(404, "No such store.")
        errors = {}
        if not EMAIL.match(str(body.get("email", ""))):
            errors["email"] = ["Enter a valid email address."]
        if len(str(body.get("password", ""))) < 6:
            errors["password"] = ["The store refused this password."]
        if errors:
            raise ApiError(400, errors)
        user["stores"].setdefault(store_id, now())
        return 200, self.profile(user, token)

    def remove_store(self, store_id):
        token, user = self.session_user()
        if user["stores"].pop(store_id, None) is None:
            raise ApiError(404, "This store is not linked.")
        return 200, self.profile(user, token)

    def sync_stores(self):
        token, user = self.session_user()
        return 200, self.profile(user, token)

    def server_ts(self, user, book_id):
        """The time of the user's latest version of a book: its last upload, else when its store was linked."""
        return user["sync"].get(book_id) or min(
            t for s, t in user["stores"].items() if int(book_id) in self.db.stores[int(s)]["books"])

    def owned(self, user, book_id):
        return any(int(book_id) in self.db.stores[int(s)]["books"] for s in user["stores"])

    def sync_book(self, book_id):
        _, user = self.session_user()
        fields, files = self.body()
        if not self.owned(user, book_id):
            raise ApiError(404, "No such book.")
        if "file" not in files:
            raise ApiError(400, {"file": ["No file was submitted."]})
        name, data = files["file"]
        try:
            json.loads(data)
        except ValueError:
            raise ApiError(400, {"file": ["The file is not JSON."]})
        rel = "users/%s/%s/%s" % (user["id"], book_id, os.path.basename(name))
        with open(os.path.join(self.db.dir, "files", rel.replace("/", "_")), "wb") as f:
            f.write(data)
        # the new version's time, moved on by a second when the last one was this same second
        ts = max(now(), later(self.server_ts(user, book_id)))
        user["sync"][book_id] = ts
        user["files"][book_id] = {"url": "%s/media/%s" % (self.base(), rel)}
        return 200, {"message": "Book synced.", "file": user["files"][book_id]["url"], "sync_ts": app_ts(ts)}

    def check_sync(self):
        _, user = self.session_user()
        body, _ = self.body()
        changed = []
        for item in body.get("data", []):
            bid = str(item.get("id"))
            if not self.owned(user, bid):
                continue
            server_ts = self.server_ts(user, bid)
            if server_ts != item.get("sync_ts"):
                changed.append({"id": int(bid), "sync_ts": app_ts(server_ts), "json_file": self.json_url(user, int(bid))})
        return 200, changed

    def customer(self, user_id):
        _, user = self.session_user()
        if str(user["id"]) != user_id:
            raise ApiError(404, "Invalid ID.")
        return user

    def get_customer(self, user_id):
        user = self.customer(user_id)
        return 200, {"id": user["id"], "email": user["email"], "first_name": user["name"], "rating": user["rating"]}

    def put_customer(self, user_id):
        user = self.customer(user_id)
        body, _ = self.body()
        user["rating"] = self.rating(body)
        return self.get_customer(user_id)

    def rating(self, body):
        value = str(body.get("rating", ""))
        if not value.isdigit() or not 0 <= int(value) <= 5:
            raise ApiError(400, {"rating": ["A rating is a whole number from 0 to 5."]})
        return value

    def downloads(self, user_id):
        user = self.customer(user_id)
        out = []
        for b in self.profile(user, "")["books"]:
            out.append({"download_id": hashlib.md5(b["pdf"].encode()).hexdigest(), "download_url": b["pdf"],
                        "product_id": b["id"], "product_name": b["title"], "download_name": b["title"],
                        "order_id": b["id"], "order_key": "wc_order_%s_%d" % (user["id"], b["id"]),
                        "downloads_remaining": "unlimited", "access_expires": "never", "access_expires_gmt": "never",
                        "file": {"name": b["pdf"].rsplit("/", 1)[1], "file": b["pdf"]},
                        "_links": {"collection": [{"href": "%s/api/wp-json/wc/v3/customers/%s/downloads" % (self.base(), user_id)}],
                                   "product": [{"href": "%s/api/list/books/" % self.base()}],
                                   "order": [{"href": "%s/api/wp-json/wc/v3/orders/%d" % (self.base(), b["id"])}]}})
        return 200, out

    def feedback(self):
        token, user = self.session_user()
        body, _ = self.body()
        user["rating"] = self.rating(body)
        return 200, self.profile(user, token)

    def versions(self):
        body, _ = self.body()
        mine = str(body.get("app_version", ""))
        if not re.fullmatch(r"\d+(\.\d+)*", mine):
            raise ApiError(400, {"app_version": ["Enter a version such as 1.0."]})
        latest = self.db.seed["latest_app_version"]
        if tuple(map(int, mine.split("."))) < tuple(map(int, latest.split("."))):
            return 200, {"code": "1", "message": "Version %s is available." % latest}
        return 200, {"code": "0", "message": "You have the latest version."}

    def update_token(self):
        _, user = self.session_user()
        body, _ = self.body()
        if not body.get("device_token"):
            raise ApiError(400, {"device_token": ["This field may not be blank."]})
        user["fcm"] = body["device_token"]
        return 200, {"message": "Token updated.", "device_token": user["fcm"]}


ROUTES = [
    ("GET", r"list/books/", Handler.list_books),
    ("POST", r"registration/", Handler.registration),
    ("PUT", r"update/profile/", Handler.update_profile),
    ("POST", r"sync/book/(\d+)/", Handler.sync_book),
    ("POST", r"login/", Handler.login),
    ("POST", r"logout/", Handler.logout),
    ("POST", r"change/password/", Handler.change_password),
    ("POST", r"forgot/password/", Handler.forgot_password),
    ("GET", r"list/stores/", Handler.list_stores),
    ("GET", r"remove/store/(\d+)/", Handler.remove_store),
    ("POST", r"add/store/(\d+)/", Handler.add_store),
    ("GET", r"sync/stores/", Handler.sync_stores),
    ("GET", r"wp-json/wc/v3/customers/(\d+)", Handler.get_customer),
    ("GET", r"wp-json/wc/v3/customers/(\d+)/downloads", Handler.downloads),
    ("PUT", r"wp-json/wc/v3/customers/(\d+)", Handler.put_customer),
    ("PUT", r"feedback/", Handler.feedback),
    ("POST", r"app/versions/", Handler.versions),
    ("POST", r"check/sync/update/", Handler.check_sync),
    ("POST", r"auth/update-token/", Handler.update_token),
]


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--data", default=os.path.join(HERE, ".data"))
    parser.add_argument("--without", nargs="*", default=[])
    args = parser.parse_args()
    Handler.db = Store(args.data)
    Handler.without = tuple(args.without)
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    print("stand-in server on http://localhost:%d/api/" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

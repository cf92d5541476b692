#!/usr/bin/env python3
"""Stand-in Emby media server, for running the TV client on this machine (not a real Emby server).

It serves, from the library folder (library.json, media/, images/, icons/), the calls that the
client's emby/ package and players make: public info, login by name (password checked, token
issued), views, item queries, resume, next up, similar, favourites, playback info, playback
start/progress/stop reports (they update the user's data and are printed), video streams with
HTTP range requests, external subtitles, images, and a server-icon catalog at /icons.json.
Every answer is computed from the library; user data lives in memory until the process ends.

Usage: python3 stubs/emby_server.py PORT [LIBRARY_DIR]   (LIBRARY_DIR defaults to stubs/library)
Listens on 127.0.0.1 only. Base URL for the client: http://127.0.0.1:PORT (the client adds /emby).
"""
import datetime
import hashlib
import json
import os
import random
import re
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

TICKS = 10_000_000
GATED_FIELDS = {"Overview", "Genres", "People", "Path", "MediaSources", "DateCreated", "ChildCount", "PremiereDate"}
MIME = {"mp4": "video/mp4", "m4v": "video/mp4", "mkv": "video/x-matroska", "webm": "video/webm"}


def make_id(*parts):
    return hashlib.md5("/".join(parts).encode("utf-8")).hexdigest()


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f0Z")


def date_iso(day):
    return f"{day}T00:00:00.0000000Z" if day else None


class Library:
    """The item tree read from library.json, and each user's play state."""

    def __init__(self, folder):
        self.folder = folder
        with open(os.path.join(folder, "library.json"), encoding="utf-8") as f:
            spec = json.load(f)
        self.server_name = spec["server"]["name"]
        self.version = spec["server"]["version"]
        self.server_id = make_id("server", self.server_name)
        self.users = {make_id("user", u["name"]): u for u in spec["users"]}
        self.media = spec["media"]
        self.items = {}
        self.root = self.add(None, {"Type": "UserRootFolder", "Name": "Media Folders", "IsFolder": True}, "root")
        for view in spec["views"]:
            v = self.add(self.root, {"Type": "CollectionFolder", "Name": view["name"], "IsFolder": True,
                                     "CollectionType": view["collectionType"]}, "view", view["name"], spec=view)
            for entry in view["items"]:
                self.add_entry(v, view["name"], entry)
        self.lock = threading.Lock()
        self.tokens = {}      # token -> user id
        self.userdata = {}    # (user id, item id) -> dict
        self.sessions = {}    # play session id -> item id

    def add(self, parent, base, *key, spec=None):
        item = dict(base, Id=make_id(*key), parent=parent, children=[], spec=spec or {})
        item["images"] = {k: self.image_tag(v) for k, v in item["spec"].get("images", {}).items()}
        self.items[item["Id"]] = item
        if parent:
            self.items[parent]["children"].append(item["Id"])
        return item["Id"]

    def image_tag(self, name):
        with open(os.path.join(self.folder, "images", name), "rb") as f:
            return name, hashlib.md5(f.read() + name.encode()).hexdigest()

    def add_entry(self, view_id, view_name, e):
        common = {"Name": e["name"], "ProductionYear": e.get("year"), "CommunityRating": e.get("rating"),
                  "OfficialRating": e.get("officialRating"), "Genres": e.get("genres", []),
                  "Overview": e.get("overview"), "added": e.get("added"), "premiere": f"{e.get('year')}-01-01",
                  "people": [self.person(p) for p in e.get("people", [])]}
        if e["type"] == "Movie":
            folder = f"/media/{view_name}/{e['name']} ({e.get('year')})"
            mid = self.add(view_id, dict(common, Type="Movie", IsFolder=False, MediaType="Video"), "item", view_name, e["name"], spec=e)
            self.items[mid]["versions"] = [(v["name"], v["file"], f"{folder}/{e['name']} - {v['name']}.{v['file'].rsplit('.', 1)[1]}")
                                           for v in e["versions"]]
            return
        sid = self.add(view_id, dict(common, Type="Series", IsFolder=True), "item", view_name, e["name"], spec=e)
        for s in e["seasons"]:
            season = self.add(sid, {"Type": "Season", "Name": f"第 {s['index']} 季", "IsFolder": True, "IndexNumber": s["index"],
                                    "SeriesId": sid, "SeriesName": e["name"], "ProductionYear": e.get("year"),
                                    "added": e.get("added")}, "season", sid, str(s["index"]), spec=s)
            for ep in s["episodes"]:
                code = f"S{s['index']:02d}E{ep['index']:02d}"
                path = f"/media/{view_name}/{e['name']}/Season {s['index']}/{e['name']} {code} - {ep['name']}.{ep['file'].rsplit('.', 1)[1]}"
                eid = self.add(season, {"Type": "Episode", "Name": ep["name"], "IsFolder": False, "MediaType": "Video",
                                        "IndexNumber": ep["index"], "ParentIndexNumber": s["index"], "SeriesId": sid,
                                        "SeriesName": e["name"], "SeasonId": season, "SeasonName": f"第 {s['index']} 季",
                                        "ProductionYear": e.get("year"), "Overview": ep.get("overview"),
                                        "added": ep.get("added"), "premiere": ep.get("added"), "people": []},
                               "episode", season, str(ep["index"]), spec=ep)
                self.items[eid]["versions"] = [(ep["file"].rsplit(".", 1)[1].upper(), ep["file"], path)]

    def person(self, p):
        pid = make_id("person", p["name"])
        if pid not in self.items:
            self.add(None, {"Type": "Person", "Name": p["name"], "IsFolder": False, "people": []}, "person", p["name"])
        return dict(p, Id=pid)

    # ---- tree walks ----
    def children(self, item_id):
        return [self.items[c] for c in self.items[item_id]["children"]]

    def descendants(self, item_id):
        out = []
        for c in self.children(item_id):
            out.append(c)
            out.extend(self.descendants(c["Id"]))
        return out

    def episodes_of(self, series_id):
        return [i for i in self.descendants(series_id) if i["Type"] == "Episode"]

    def runtime_ticks(self, item):
        if "versions" in item:
            return int(self.media[item["versions"][0][1]]["seconds"] * TICKS)
        if item["Type"] in ("Series", "Season"):
            return sum(self.runtime_ticks(e) for e in self.episodes_of(item["Id"])) or None
        return None

    # ---- user data ----
    def data(self, uid, item_id):
        return self.userdata.setdefault((uid, item_id), {"PlaybackPositionTicks": 0, "PlayCount": 0,
                                                          "IsFavorite": False, "Played": False})

    def user_data_json(self, uid, item):
        d = dict(self.data(uid, item["Id"]), Key=item["Id"])
        if item["Type"] in ("Series", "Season"):
            eps = self.episodes_of(item["Id"])
            unplayed = sum(1 for e in eps if not self.data(uid, e["Id"])["Played"])
            d.update(UnplayedItemCount=unplayed, Played=bool(eps) and unplayed == 0)
        runtime = self.runtime_ticks(item)
        if d["PlaybackPositionTicks"] and runtime:
            d["PlayedPercentage"] = round(100.0 * d["PlaybackPositionTicks"] / runtime, 2)
        return d

    # ---- DTOs ----
    def image_fields(self, item):
        images = item["images"]
        out = {"ImageTags": {k: t for k, (_, t) in images.items() if k != "Backdrop"},
               "BackdropImageTags": [images["Backdrop"][1]] if "Backdrop" in images else []}
        if "Primary" in images:
            out["PrimaryImageTag"] = images["Primary"][1]
            out["PrimaryImageAspectRatio"] = 0.6667 if images["Primary"][0].startswith("poster") else 1.7778
        return out

    def item_json(self, uid, item, fields=None):
        want = lambda f: fields is None or f in fields
        out = {"Id": item["Id"], "ServerId": self.server_id, "Name": item["Name"], "SortName": item["Name"].lower(),
               "Type": item["Type"], "IsFolder": item["IsFolder"]}
        if item["parent"]:
            out["ParentId"] = item["parent"]
        for key in ("CollectionType", "ProductionYear", "CommunityRating", "OfficialRating", "MediaType", "IndexNumber",
                    "ParentIndexNumber", "SeriesId", "SeriesName", "SeasonId", "SeasonName"):
            if item.get(key) is not None:
                out[key] = item[key]
        if item["Type"] == "Episode":
            series_images = self.items[item["SeriesId"]]["images"]
            if "Primary" in series_images:
                out["SeriesPrimaryImageTag"] = series_images["Primary"][1]
        out.update(self.image_fields(item))
        runtime = self.runtime_ticks(item)
        if runtime:
            out["RunTimeTicks"] = runtime
        if item["Type"] != "Person":
            out["UserData"] = self.user_data_json(uid, item)
        if want("Overview") and item.get("Overview"):
            out["Overview"] = item["Overview"]
        if want("Genres") and "Genres" in item:
            out["Genres"] = item["Genres"]
        if want("People") and item.get("people"):
            out["People"] = [{"Id": p["Id"], "Name": p["name"], "Role": p.get("role", ""), "Type": p.get("type", "Actor")}
                             for p in item["people"]]
        if want("DateCreated") and item.get("added"):
            out["DateCreated"] = date_iso(item["added"])
        if want("PremiereDate") and item.get("premiere"):
            out["PremiereDate"] = date_iso(item["premiere"])
        if want("ChildCount") and item["IsFolder"]:
            out["ChildCount"] = len(item["children"])
        if "versions" in item and want("Path"):
            out["Path"] = item["versions"][0][2]
        if "versions" in item and want("MediaSources"):
            out["MediaSources"] = self.media_sources(item)
        return out

    def source_id(self, item, n):
        return item["Id"] if n == 0 else make_id("source", item["Id"], str(n))

    def media_sources(self, item):
        sources = []
        for n, (vname, file, path) in enumerate(item["versions"]):
            m, ms_id = self.media[file], self.source_id(item, n)
            streams = []
            for i, s in enumerate(m["streams"]):
                s = dict(s, Index=i, IsDefault=True, IsExternal=False, IsForced=False, IsInterlaced=False)
                if s["Type"] == "Video":
                    s["DisplayTitle"] = f"{s['Height']}p {s['Codec'].upper()} {s['VideoRange']}"
                else:
                    s["DisplayTitle"] = f"{s.get('Language', 'und')} {s['Codec'].upper()} {s['Channels']}ch"
                streams.append(s)
            for sub in self.subtitle_files(file):
                idx = len(streams)
                lang = sub.split(".")[-2] if sub.count(".") >= 2 else "und"
                streams.append({"Type": "Subtitle", "Index": idx, "Codec": "srt", "Language": lang,
                                "DisplayTitle": f"{lang} (SRT 外挂)", "Title": sub, "IsDefault": False,
                                "IsForced": False, "IsExternal": True, "IsTextSubtitleStream": True,
                                "SupportsExternalStream": True, "DeliveryMethod": "External",
                                "DeliveryUrl": f"/Videos/{item['Id']}/{ms_id}/Subtitles/{idx}/Stream.srt",
                                "Path": f"{path.rsplit('.', 1)[0]}.{lang}.srt"})
            audio = [s["Index"] for s in streams if s["Type"] == "Audio"]
            sources.append({"Id": ms_id, "Name": vname, "Path": path, "Protocol": "File", "Type": "Default",
                            "Container": m["container"], "Size": os.path.getsize(self.media_path(file)),
                            "Bitrate": m["bitrate"], "RunTimeTicks": int(m["seconds"] * TICKS), "IsRemote": False,
                            "SupportsDirectPlay": True, "SupportsDirectStream": True, "SupportsTranscoding": False,
                            "DefaultAudioStreamIndex": audio[0] if audio else None, "MediaStreams": streams,
                            "DirectStreamUrl": f"/Videos/{item['Id']}/stream.{m['container']}?MediaSourceId={ms_id}&Static=true"})
        return sources

    def media_path(self, file):
        return os.path.join(self.folder, "media", file)

    def subtitle_files(self, file):
        stem = file.rsplit(".", 1)[0]
        return sorted(f for f in os.listdir(os.path.join(self.folder, "media"))
                      if f.endswith(".srt") and (f == stem + ".srt" or f.startswith(stem + ".")))

    # ---- queries ----
    def sort_items(self, uid, items, sort_by, sort_order):
        orders = [o.strip().lower() == "descending" for o in (sort_order or "Ascending").split(",")]
        keys = [k.strip() for k in (sort_by or "").split(",") if k.strip()]
        getters = {
            "SortName": lambda i: i["Name"].lower(), "Name": lambda i: i["Name"].lower(),
            "DateCreated": lambda i: i.get("added"), "PremiereDate": lambda i: i.get("premiere"),
            "ProductionYear": lambda i: i.get("ProductionYear"), "CommunityRating": lambda i: i.get("CommunityRating"),
            "IndexNumber": lambda i: i.get("IndexNumber"), "ParentIndexNumber": lambda i: i.get("ParentIndexNumber"),
            "RunTime": lambda i: self.runtime_ticks(i), "DatePlayed": lambda i: self.data(uid, i["Id"]).get("LastPlayedDate"),
            "PlayCount": lambda i: self.data(uid, i["Id"])["PlayCount"], "Random": lambda i: random.random(),
        }
        for n in range(len(keys) - 1, -1, -1):
            get = getters.get(keys[n])
            if get:
                desc = orders[min(n, len(orders) - 1)]
                items.sort(key=lambda i: (get(i) is not None, get(i) if get(i) is not None else 0), reverse=desc)
        return items

    def query(self, uid, q):
        if q.get("Ids"):
            found = [self.items[i] for i in q["Ids"].split(",") if i in self.items]
        else:
            parent = q.get("ParentId") or self.root
            if parent not in self.items:
                return None
            recursive = q.get("Recursive", "").lower() == "true"
            found = self.descendants(parent) if recursive else self.children(parent)
        types = {t.lower() for t in q.get("IncludeItemTypes", "").split(",") if t}
        excluded = {t.lower() for t in q.get("ExcludeItemTypes", "").split(",") if t}
        filters = {f.lower() for f in q.get("Filters", "").split(",") if f}
        for key in ("IsFavorite", "IsPlayed"):
            if q.get(key):
                filters.add((key if q[key].lower() == "true" else key.replace("Is", "IsNot")).lower())
        term = q.get("SearchTerm", "").strip().lower()
        people = set(q.get("PersonIds", "").split(",")) - {""}
        media_types = {t.lower() for t in q.get("MediaTypes", "").split(",") if t}
        out = []
        for i in found:
            d = self.user_data_json(uid, i)
            checks = {"isfavorite": d["IsFavorite"], "isnotfavorite": not d["IsFavorite"], "isplayed": d["Played"],
                      "isunplayed": not d["Played"], "isnotplayed": not d["Played"], "isfolder": i["IsFolder"],
                      "isnotfolder": not i["IsFolder"], "isresumable": d["PlaybackPositionTicks"] > 0}
            if (types and i["Type"].lower() not in types) or i["Type"].lower() in excluded \
                    or (term and term not in i["Name"].lower()) \
                    or (people and not people & {p["Id"] for p in i.get("people", [])}) \
                    or (media_types and (i.get("MediaType") or "").lower() not in media_types) \
                    or not all(checks.get(f, True) for f in filters):
                continue
            out.append(i)
        return self.sort_items(uid, out, q.get("SortBy"), q.get("SortOrder"))

    def next_up(self, uid, series_id=None):
        found = []
        for series in (i for i in self.items.values() if i["Type"] == "Series"):
            if series_id and series["Id"] != series_id:
                continue
            eps = self.sort_items(uid, self.episodes_of(series["Id"]), "ParentIndexNumber,IndexNumber", "Ascending")
            played = [(self.data(uid, e["Id"]).get("LastPlayedDate") or "", n) for n, e in enumerate(eps)
                      if self.data(uid, e["Id"])["Played"]]
            if not played:
                continue
            last_date, last = max(played)
            nxt = next((e for e in eps[last + 1:] if not self.data(uid, e["Id"])["Played"]), None)
            if nxt:
                found.append((last_date, nxt))
        return [e for _, e in sorted(found, key=lambda p: p[0], reverse=True)]

    def similar(self, item):
        def score(other):
            return len(set(item.get("Genres", [])) & set(other.get("Genres", []))) + \
                len({p["Id"] for p in item.get("people", [])} & {p["Id"] for p in other.get("people", [])})
        pool = [i for i in self.items.values() if i["Type"] == item["Type"] and i["Id"] != item["Id"] and score(i) > 0]
        return sorted(pool, key=lambda i: (-score(i), i["Name"]))

    def report(self, kind, uid, body):
        """Applies a Sessions/Playing report to the user's data and prints it."""
        item = self.items.get(body.get("ItemId") or self.sessions.get(body.get("PlaySessionId"), ""))
        pos = int(body.get("PositionTicks") or 0)
        user = self.users[uid]["name"]
        if not item or "versions" not in item:
            print(f"[report {kind}] user={user} unknown item {body.get('ItemId')!r}: {json.dumps(body)}", flush=True)
            return
        with self.lock:
            d, runtime = self.data(uid, item["Id"]), self.runtime_ticks(item)
            d["LastPlayedDate"] = now_iso()
            if kind == "stopped" and runtime and pos >= runtime * 0.9:
                d.update(Played=True, PlayCount=d["PlayCount"] + 1, PlaybackPositionTicks=0)
            elif kind == "stopped" and runtime and pos < runtime * 0.05:
                d["PlaybackPositionTicks"] = 0
            elif kind != "start":
                d["PlaybackPositionTicks"] = pos
        extra = " ".join(f"{k}={body[k]}" for k in ("EventName", "IsPaused", "PlayMethod", "AudioStreamIndex",
                                                     "SubtitleStreamIndex", "Failed") if k in body)
        print(f"[report {kind}] user={user} item={item['Name']} ({item['Id']}) source={body.get('MediaSourceId')} "
              f"session={body.get('PlaySessionId')} position={pos / TICKS:.2f}s {extra} -> "
              f"position={d['PlaybackPositionTicks'] / TICKS:.2f}s played={d['Played']} playCount={d['PlayCount']}",
              flush=True)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    lib = None

    def log_message(self, fmt, *args):
        sys.stderr.write(f"{self.command} {self.path[:160]} -> {args[1] if len(args) > 1 else ''}\n")

    # ---- responses ----
    def send(self, code, body=b"", ctype="application/json; charset=utf-8", headers=None):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def error(self, code, text):
        self.send(code, text.encode("utf-8"), "text/plain; charset=utf-8")

    def send_file(self, path, ctype):
        size = os.path.getsize(path)
        start, end, code, headers = 0, size - 1, 200, {"Accept-Ranges": "bytes"}
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and (m.group(1) or m.group(2)):
            if m.group(1):
                start, end = int(m.group(1)), min(int(m.group(2) or size - 1), size - 1)
            else:
                start = max(size - int(m.group(2)), 0)
            if start > end:
                return self.send(416, b"", ctype, {"Content-Range": f"bytes */{size}"})
            code, headers["Content-Range"] = 206, f"bytes {start}-{end}/{size}"
        with open(path, "rb") as f:
            f.seek(start)
            self.send(code, f.read(end - start + 1), ctype, headers)

    # ---- request parts ----
    def token(self, q):
        for h in ("X-Emby-Token", "X-MediaBrowser-Token"):
            if self.headers.get(h):
                return self.headers[h]
        for h in ("X-Emby-Authorization", "Authorization"):
            m = re.search(r'Token="([^"]+)"', self.headers.get(h, ""))
            if m:
                return m.group(1)
        return q.get("api_key") or q.get("ApiKey")

    def body_json(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        return json.loads(raw) if raw.strip() else {}

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def do_DELETE(self):
        self.route()

    def route(self):
        try:
            self.dispatch()
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # report the fault to the client instead of dropping the connection
            self.error(500, f"stand-in error: {e!r}")
            raise

    def dispatch(self):
        lib, method = self.lib, self.command
        url = urlsplit(self.path)
        q = dict(parse_qsl(url.query, keep_blank_values=True))
        path = unquote(url.path).strip("/")
        if path.lower() == "icons.json":
            return self.icon_catalog()
        if path.lower().startswith("icons/"):
            file = os.path.join(lib.folder, "icons", os.path.basename(path))
            return self.send_file(file, "image/png") if os.path.isfile(file) else self.error(404, "no such icon")
        if path.lower().startswith("emby/") or path.lower() == "emby":
            path = path[5:]
        body = self.body_json() if method == "POST" else {}
        match = lambda pattern: re.fullmatch(pattern, path, re.I)

        # ---- no token needed ----
        if match(r"System/Info/Public") and method in ("GET", "HEAD"):
            return self.send_json({"Id": lib.server_id, "ServerName": lib.server_name, "Version": lib.version,
                                   "LocalAddress": f"http://127.0.0.1:{self.server.server_port}"})
        if match(r"Users/Public"):
            return self.send_json([self.user_json(uid) for uid in lib.users])
        if match(r"Users/AuthenticateByName") and method == "POST":
            return self.login(body)
        m = match(r"Items/([^/]+)/Images/([^/]+)(?:/(\d+))?")
        if m:
            item = lib.items.get(m.group(1))
            image = item and {k.lower(): v for k, v in item["images"].items()}.get(m.group(2).lower())
            if not image or int(m.group(3) or 0) > 0:
                return self.error(404, "no such image")
            return self.send_file(os.path.join(lib.folder, "images", image[0]), "image/png")

        # ---- token needed from here on ----
        uid = lib.tokens.get(self.token(q))
        if not uid:
            return self.error(401, "Access token is invalid or expired.")
        m = match(r"Users/([^/]+)/(.*)")
        if m:
            if m.group(1) != uid:
                return self.error(403, "The token belongs to another user.")
            return self.user_call(uid, m.group(2), method, q)
        if match(r"System/Info"):
            return self.send_json({"Id": lib.server_id, "ServerName": lib.server_name, "Version": lib.version,
                                   "OperatingSystem": "Stand-in"})
        m = match(r"Items/([^/]+)/PlaybackInfo")
        if m:
            item = lib.items.get(m.group(1))
            if not item or "versions" not in item:
                return self.error(404, "Item not found or not playable.")
            wanted = q.get("MediaSourceId") or body.get("MediaSourceId")
            sources = [s for s in lib.media_sources(item) if not wanted or s["Id"] == wanted]
            session = uuid.uuid4().hex
            lib.sessions[session] = item["Id"]
            return self.send_json({"MediaSources": sources, "PlaySessionId": session})
        m = match(r"Items/([^/]+)/Similar")
        if m:
            item = lib.items.get(m.group(1))
            if not item:
                return self.error(404, "Item not found.")
            found = [i for i in lib.similar(item)
                     if not q.get("IncludeItemTypes") or i["Type"] in q["IncludeItemTypes"].split(",")]
            return self.items_result(uid, found, q)
        if match(r"Shows/NextUp"):
            return self.items_result(uid, lib.next_up(uid, q.get("SeriesId")), q)
        m = match(r"Shows/([^/]+)/Episodes")
        if m and m.group(1) in lib.items:
            eps = [e for e in lib.episodes_of(m.group(1)) if not q.get("SeasonId") or e["parent"] == q["SeasonId"]]
            return self.items_result(uid, lib.sort_items(uid, eps, "ParentIndexNumber,IndexNumber", "Ascending"), q)
        m = match(r"Sessions/Playing(?:/(Progress|Stopped))?")
        if m and method == "POST":
            lib.report((m.group(1) or "start").lower(), uid, body)
            return self.send(204)
        m = match(r"Videos/([^/]+)/stream(?:\.(\w+))?")
        if m:
            return self.stream(m.group(1), q)
        m = match(r"Videos/([^/]+)/([^/]+)/Subtitles/(\d+)/Stream\.(\w+)")
        if m:
            return self.subtitle(*m.groups())
        return self.error(404, f"The stand-in does not serve {method} /{path}")

    def user_json(self, uid):
        user = self.lib.users[uid]
        return {"Name": user["name"], "Id": uid, "ServerId": self.lib.server_id, "HasPassword": bool(user["password"]),
                "HasConfiguredPassword": bool(user["password"]), "Policy": {"IsAdministrator": False}}

    def login(self, body):
        lib, name = self.lib, (body.get("Username") or "").strip()
        uid = next((u for u, v in lib.users.items() if v["name"].lower() == name.lower()), None)
        if not uid or (body.get("Pw") or body.get("Password") or "") != lib.users[uid]["password"]:
            print(f"[login] refused user={name!r}", flush=True)
            return self.error(401, "Invalid username or password entered.")
        token = uuid.uuid4().hex
        with lib.lock:
            lib.tokens[token] = uid
        auth = dict(re.findall(r'(\w+)="([^"]*)"', self.headers.get("X-Emby-Authorization", "")))
        print(f"[login] user={name} device={auth.get('Device')} client={auth.get('Client')} token={token}", flush=True)
        return self.send_json({"User": self.user_json(uid), "AccessToken": token, "ServerId": lib.server_id,
                               "SessionInfo": {"UserId": uid, "UserName": lib.users[uid]["name"],
                                               "DeviceId": auth.get("DeviceId"), "Client": auth.get("Client")}})

    def items_result(self, uid, items, q):
        start, total = int(q.get("StartIndex") or 0), len(items)
        page = items[start:start + int(q["Limit"])] if q.get("Limit") else items[start:]
        fields = set(q.get("Fields", "").split(","))
        dropped = {"ImageTags", "BackdropImageTags", "PrimaryImageTag", "SeriesPrimaryImageTag"} \
            if q.get("EnableImages", "").lower() == "false" else set()
        dropped |= {"UserData"} if q.get("EnableUserData", "").lower() == "false" else set()
        items = [{k: v for k, v in self.lib.item_json(uid, i, fields).items() if k not in dropped} for i in page]
        return self.send_json({"Items": items, "TotalRecordCount": total})

    def user_call(self, uid, rest, method, q):
        lib = self.lib
        if re.fullmatch(r"Views", rest, re.I):
            return self.items_result(uid, lib.children(lib.root), q)
        if re.fullmatch(r"Items", rest, re.I):
            found = lib.query(uid, q)
            return self.error(404, "Parent not found.") if found is None else self.items_result(uid, found, q)
        if re.fullmatch(r"Items/Resume", rest, re.I):
            found = [i for i in lib.query(uid, dict(q, Recursive="true", Filters="IsResumable"))]
            found.sort(key=lambda i: lib.data(uid, i["Id"]).get("LastPlayedDate") or "", reverse=True)
            return self.items_result(uid, found, q)
        if re.fullmatch(r"Items/Latest", rest, re.I):
            found = lib.query(uid, dict(q, Recursive="true", SortBy="DateCreated", SortOrder="Descending",
                                        IncludeItemTypes=q.get("IncludeItemTypes") or "Movie,Episode"))
            if q.get("GroupItems", "true").lower() != "false":
                grouped = [lib.items[i["SeriesId"]] if i["Type"] == "Episode" else i for i in found]
                found = [i for n, i in enumerate(grouped) if i not in grouped[:n]]
            fields = set(q.get("Fields", "").split(","))
            return self.send_json([lib.item_json(uid, i, fields) for i in found[:int(q.get("Limit") or 20)]])
        m = re.fullmatch(r"FavoriteItems/([^/]+)", rest, re.I)
        if m and method in ("POST", "DELETE"):
            if m.group(1) not in lib.items:
                return self.error(404, "Item not found.")
            with lib.lock:
                lib.data(uid, m.group(1))["IsFavorite"] = method == "POST"
            print(f"[favourite] user={lib.users[uid]['name']} item={lib.items[m.group(1)]['Name']} -> {method == 'POST'}",
                  flush=True)
            return self.send_json(lib.user_data_json(uid, lib.items[m.group(1)]))
        m = re.fullmatch(r"Items/([^/]+)", rest, re.I)
        if m:
            item = lib.items.get(m.group(1))
            return self.send_json(lib.item_json(uid, item)) if item else self.error(404, "Item not found.")
        return self.error(404, f"The stand-in does not serve {method} Users/{{id}}/{rest}")

    def source_of(self, item_id, source_id):
        item = self.lib.items.get(item_id)
        if not item or "versions" not in item:
            return None, None
        for n, version in enumerate(item["versions"]):
            if not source_id or self.lib.source_id(item, n) == source_id:
                return item, version
        return item, None

    def stream(self, item_id, q):
        item, version = self.source_of(item_id, q.get("MediaSourceId"))
        if not version:
            return self.error(404, "Item or media source not found.")
        if "Range" not in self.headers or self.headers["Range"].startswith("bytes=0-"):
            print(f"[stream] item={item['Name']} source={version[0]} file={version[1]} range={self.headers.get('Range')}",
                  flush=True)
        return self.send_file(self.lib.media_path(version[1]), MIME.get(version[1].rsplit(".", 1)[1], "video/mp4"))

    def subtitle(self, item_id, source_id, index, fmt):
        item, version = self.source_of(item_id, source_id)
        if not version:
            return self.error(404, "Item or media source not found.")
        source = next(s for s in self.lib.media_sources(item) if s["Id"] == (source_id or item_id))
        stream = next((s for s in source["MediaStreams"] if s["Index"] == int(index) and s["Type"] == "Subtitle"), None)
        if not stream or not stream["IsExternal"]:
            return self.error(404, "No external subtitle stream with that index.")
        with open(os.path.join(self.lib.folder, "media", stream["Title"]), encoding="utf-8-sig") as f:
            text = f.read().replace("\r\n", "\n")
        if fmt.lower() == "srt":
            return self.send(200, text.encode("utf-8"), "application/x-subrip; charset=utf-8")
        if fmt.lower() == "vtt":
            vtt = "WEBVTT\n\n" + re.sub(r"(\d\d:\d\d:\d\d),(\d\d\d)", r"\1.\2", text)
            return self.send(200, vtt.encode("utf-8"), "text/vtt; charset=utf-8")
        return self.error(400, f"The stand-in converts subtitles to srt and vtt only, not {fmt}.")

    def icon_catalog(self):
        names = sorted(f for f in os.listdir(os.path.join(self.lib.folder, "icons")) if f.endswith(".png"))
        self.send_json({"icons": [{"name": n[:-4], "url": f"icons/{n}", "aliases": [n[:-4].upper()]} for n in names]})


def main():
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    port = int(sys.argv[1])
    folder = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "library")
    Handler.lib = Library(folder)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    users = ", ".join(f"{u['name']}/{u['password'] or '(empty)'}" for u in Handler.lib.users.values())
    print(f"Stand-in Emby server on http://127.0.0.1:{port}/emby  library={folder}  users: {users}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

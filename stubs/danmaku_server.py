#!/usr/bin/env python3
"""Stand-in for a dandanplay-style danmaku (bullet comment) API, for running the TV client on this machine.

It answers POST match, GET search/episodes and GET comment/{episodeId} (withRelated, chConvert)
under any path prefix that ends in /api/v2 (the client adds /api/v2 to the interface URL it is
given), computed from the comment file stubs/library/danmaku.json, whose animes name the stand-in
Emby server's series and movies. Each request is printed.

Usage: python3 stubs/danmaku_server.py PORT [COMMENT_FILE]   (defaults to stubs/library/danmaku.json)
Listens on 127.0.0.1 only. Interface URL for the client's danmaku setting: http://127.0.0.1:PORT
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit


def norm(text):
    """Lowercase with spaces and punctuation removed, for title matching."""
    return re.sub(r"[\W_]+", "", text or "").lower()


def episode_numbers(file_name):
    """(season, episode) read from a file name such as 'Show S02E01 - Title.mp4' or 'Show 第3集.mkv'."""
    m = re.search(r"S(\d{1,2})\s*E(\d{1,3})", file_name, re.I)
    if m:
        return int(m.group(1)), int(m.group(2))
    m = re.search(r"第\s*(\d{1,3})\s*[集话話]|\bEP?\s*(\d{1,3})\b", file_name, re.I)
    return (None, int(m.group(1) or m.group(2))) if m else (None, None)


class Comments:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            spec = json.load(f)
        simplified, traditional = spec["convert"]["simplified"], spec["convert"]["traditional"]
        self.to_simplified = str.maketrans(traditional, simplified)
        self.to_traditional = str.maketrans(simplified, traditional)
        self.animes = spec["animes"]

    def episodes(self):
        for anime in self.animes:
            for ep in anime["episodes"]:
                yield anime, ep

    def match(self, body):
        name = os.path.splitext((body.get("fileName") or "").strip())[0]
        season, number = episode_numbers(name)
        found = [(a, e) for a, e in self.episodes() if norm(a.get("series", a["title"])) in norm(name)
                 and (number is None or e["episode"] == number)
                 and (season is None or a.get("season", 1) == season)]
        # A file whose name has no episode number matches only when its anime holds a single episode.
        return {"errorCode": 0, "success": True, "errorMessage": "", "isMatched": len(found) == 1,
                "matches": [{"episodeId": e["episodeId"], "animeId": a["animeId"], "animeTitle": a["title"],
                             "episodeTitle": e["title"], "typeDescription": a["typeDescription"],
                             "shift": e.get("shift", 0.0)} for a, e in found]}

    def search(self, anime_query, episode):
        animes = []
        for a in self.animes:
            if norm(anime_query) not in norm(a["title"]):
                continue
            eps = [{"episodeId": e["episodeId"], "episodeTitle": e["title"]} for e in a["episodes"]
                   if episode is None or str(e["episode"]) == episode]
            if eps:
                animes.append({"animeId": a["animeId"], "animeTitle": a["title"],
                               "typeDescription": a["typeDescription"], "episodes": eps})
        return {"errorCode": 0, "success": True, "errorMessage": "", "hasMore": False, "animes": animes}

    def comments(self, episode_id, with_related, ch_convert):
        table = {1: self.to_simplified, 2: self.to_traditional}.get(ch_convert)
        out = []
        for _, e in self.episodes():
            if e["episodeId"] != episode_id:
                continue
            for n, (seconds, mode, color, user, text) in enumerate(e["comments"]):
                if user.startswith("[") and not with_related:
                    continue
                out.append({"cid": episode_id * 100 + n, "p": f"{seconds:.2f},{mode},{color},{user}",
                            "m": text.translate(table) if table else text})
        return {"count": len(out), "comments": out}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    data = None

    def log_message(self, fmt, *args):
        sys.stderr.write(f"{self.command} {self.path[:160]} -> {args[1] if len(args) > 1 else ''}\n")

    def send(self, code, obj):
        body = (json.dumps(obj, ensure_ascii=False) if not isinstance(obj, str) else obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8" if not isinstance(obj, str) else "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        url = urlsplit(self.path)
        q = dict(parse_qsl(url.query, keep_blank_values=True))
        m = re.fullmatch(r".*?/api/v2/(.+?)/?", unquote(url.path), re.I)
        rest = m.group(1) if m else ""
        if self.command == "POST":
            n = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(n) or b"{}")
            except ValueError:
                return self.send(400, "request body is not JSON")
        if self.command == "POST" and rest.lower() == "match":
            if not (body.get("fileName") or "").strip():
                return self.send(400, {"errorCode": 400, "success": False, "errorMessage": "fileName is required"})
            result = self.data.match(body)
            print(f"[match] {body} -> {[x['episodeId'] for x in result['matches']]} isMatched={result['isMatched']}", flush=True)
            return self.send(200, result)
        if self.command == "GET" and rest.lower() == "search/episodes":
            if not q.get("anime", "").strip():
                return self.send(400, {"errorCode": 400, "success": False, "errorMessage": "anime is required"})
            result = self.data.search(q["anime"], q.get("episode"))
            print(f"[search] anime={q['anime']!r} episode={q.get('episode')} -> {len(result['animes'])} animes", flush=True)
            return self.send(200, result)
        m = re.fullmatch(r"comment/(\d+)", rest, re.I)
        if self.command == "GET" and m:
            related = q.get("withRelated", "false").lower() == "true"
            convert = int(q.get("chConvert") or 0)
            result = self.data.comments(int(m.group(1)), related, convert)
            print(f"[comment] episode={m.group(1)} withRelated={related} chConvert={convert} -> {result['count']}", flush=True)
            return self.send(200, result)
        return self.send(404, f"The stand-in does not serve {self.command} {url.path}")


def main():
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    port = int(sys.argv[1])
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "library", "danmaku.json")
    Handler.data = Comments(path)
    print(f"Stand-in danmaku API on http://127.0.0.1:{port}/api/v2  comments={path}", flush=True)
    try:
        ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

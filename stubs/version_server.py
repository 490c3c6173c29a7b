# Stand-in for the version-check server, which can't be reached from here: serves the release in
# release.json and the store icons beside it. Usage: python3 stubs/version_server.py PORT
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))

class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        name = url.path.lstrip("/")
        release = json.load(open(os.path.join(HERE, "release.json")))
        if url.path == "/api/customerApp/v1/version/check":
            build = int(parse_qs(url.query)["build_number"][0])
            release["is_deprecated"] = build < int(release["build_number"])
            for u in release["urls"]:
                u["icon"] = "http://%s/%s" % (self.headers["Host"], u["icon"])
            body, kind = json.dumps(release).encode(), "application/json"
        elif name in [u["icon"] for u in release["urls"]]:
            body, kind = open(os.path.join(HERE, name), "rb").read(), "image/png"
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.end_headers()
        self.wfile.write(body)

ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()

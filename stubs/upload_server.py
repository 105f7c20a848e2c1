#!/usr/bin/env python3
"""Stand-in for the log report upload server that cyou.joiplay.knine.LogUploader posts to; the
real one can't be had. It takes a POST of JSON {"log": "..."}, keeps each report as a text file in
its folder and answers 200. Any other request is refused.

Usage: python3 stubs/upload_server.py [port] [folder]   (defaults: 8080 and reports)
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
FOLDER = Path(sys.argv[2] if len(sys.argv) > 2 else "reports")


class Handler(BaseHTTPRequestHandler):
    # Methods other than POST get 501 from BaseHTTPRequestHandler.
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            log = json.loads(body)["log"]
        except (ValueError, TypeError, KeyError):
            log = None
        if not isinstance(log, str):
            self.send_error(400, 'expected JSON {"log": "..."}')
            return
        FOLDER.mkdir(parents=True, exist_ok=True)
        path = FOLDER / f"report-{time.strftime('%Y%m%d_%H%M%S')}-{time.time_ns() % 10**9:09d}.txt"
        path.write_text(log, encoding="utf-8")
        print(f"kept {path}", flush=True)
        self.send_response(200)
        self.end_headers()


if __name__ == "__main__":
    print(f"upload stand-in on http://127.0.0.1:{PORT}/, reports in {FOLDER}", flush=True)
    HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()

#!/usr/bin/env python3
"""Stand-in for the hosted service that receives result uploads. It accepts a POST of a file,
checks the body against the SHA-256 sent in X-Content-SHA256, stores it in its folder as
TASK-DIGEST.zip and answers JSON with what it stored. A wrong digest is refused with HTTP 400.
Start: python3 stubs/upload_server.py [PORT] [FOLDER]   (default 8766 and ./uploads)
"""
import hashlib
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FOLDER = sys.argv[2] if len(sys.argv) > 2 else "uploads"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        digest = hashlib.sha256(body).hexdigest()
        if digest != self.headers.get("X-Content-SHA256", ""):
            return self.answer(400, {"error": "The body's digest %s does not match the one sent." % digest})
        task = re.sub(r"[^A-Za-z0-9_.-]", "_", self.headers.get("X-Task-Id", "")) or "task"
        name = "%s-%s.zip" % (task, digest[:12])
        os.makedirs(FOLDER, exist_ok=True)
        with open(os.path.join(FOLDER, name), "wb") as out:
            out.write(body)
        self.answer(200, {"stored": name, "bytes": len(body), "sha256": digest, "taskId": task,
                          "deviceId": self.headers.get("X-Device-Id", "")})

    def answer(self, status, data):
        body = json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8766
    print("stand-in upload server on http://127.0.0.1:%d/upload, storing in %s" % (port, FOLDER), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

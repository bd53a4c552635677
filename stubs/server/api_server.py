#!/usr/bin/env python3
"""Stand-in for the shop's API server (the real one cannot be had here): JSON over HTTP.

    python3 stubs/server/api_server.py PORT [FILES_DIR]

POST takes the app's request {"ProtocolVersion", "ApplicationId", "ApplicationVersion", "RequestId",
"Method", "SessionKey", "Params"} and answers {"RequestId", "Error", "Result"}. Method UploadFile
stores base64 Params.File under a new name with Params.Ext and answers Result.Url, where GET serves
that file. Any other method, a body that is not JSON, or a file that cannot be stored answers an Error.
The app's URLs name other hosts: point the JVM's http.proxyHost/http.proxyPort here. The server then
sees absolute URLs and answers whatever host they name.
"""
import base64
import binascii
import json
import os
import sys
import tempfile
import uuid
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit


class Handler(BaseHTTPRequestHandler):
    files_dir = None

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            request = json.loads(body.decode("utf-8"))
        except (ValueError, UnicodeDecodeError) as e:
            return self.reply(None, "request is not JSON: %s" % e, None)
        if not isinstance(request, dict):
            return self.reply(None, "request is not a JSON object", None)
        method = request.get("Method")
        if method != "UploadFile":
            return self.reply(request.get("RequestId"), "unknown method: %s" % method, None)
        params = request.get("Params") or {}
        try:
            data = base64.b64decode(params.get("File", ""), validate=True)
        except (binascii.Error, TypeError) as e:
            return self.reply(request.get("RequestId"), "UploadFile: File is not base64: %s" % e, None)
        name = "%s.%s" % (uuid.uuid4().hex, os.path.basename(str(params.get("Ext", "bin"))))
        try:
            with open(os.path.join(self.files_dir, name), "wb") as f:
                f.write(data)
        except OSError as e:
            return self.reply(request.get("RequestId"), "UploadFile: cannot store the file: %s" % e.strerror, None)
        url = "http://%s/files/%s" % (self.headers.get("Host") or urlsplit(self.path).netloc, name)
        self.reply(request.get("RequestId"), None, {"Url": url})

    def do_GET(self):
        path = os.path.join(self.files_dir, os.path.basename(urlsplit(self.path).path))
        if not urlsplit(self.path).path.startswith("/files/") or not os.path.isfile(path):
            return self.send("404 no such file", 404, "text/plain")
        with open(path, "rb") as f:
            self.send(f.read(), 200, "application/octet-stream")

    def reply(self, request_id, error, result):
        answer = {"RequestId": request_id, "Error": error, "Result": result}
        self.send(json.dumps(answer, ensure_ascii=False).encode("utf-8"), 200, "application/json; charset=utf-8")

    def send(self, data, status, content_type):
        if isinstance(data, str):
            data = data.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    Handler.files_dir = sys.argv[2] if len(sys.argv) > 2 else tempfile.mkdtemp(prefix="api_files_")
    os.makedirs(Handler.files_dir, exist_ok=True)
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("listening on %d, files in %s" % (server.server_port, Handler.files_dir), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

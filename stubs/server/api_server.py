#!/usr/bin/env python3
"""Stand-in for the shop's API server (the real one cannot be had here): JSON over HTTP(S).

    python3 stubs/server/api_server.py PORT [FILES_DIR [CERT_FILE KEY_FILE]]

POST takes the app's request {"ProtocolVersion", "ApplicationId", "ApplicationVersion", "RequestId",
"Method", "SessionKey", "Params"} and answers {"RequestId", "Error", "Result"}. Method UploadFile
stores base64 Params.File under a new name with Params.Ext and answers Result.Url, where GET serves
that file. Any other method, a body that is not JSON, or a file that cannot be stored answers an Error.
The app's URLs name other hosts: point the JVM's http.proxyHost/http.proxyPort here. The server then
sees absolute URLs and answers whatever host they name. With CERT_FILE and KEY_FILE (PEM) it also
takes CONNECT from https.proxyHost/https.proxyPort and answers inside the tunnel over TLS with them.
"""
import base64
import binascii
import json
import os
import ssl
import sys
import tempfile
import uuid
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit


class Handler(BaseHTTPRequestHandler):
    files_dir = None
    tls = None
    scheme = "http"

    def do_CONNECT(self):
        if self.tls is None:
            return self.send("no TLS here", 501, "text/plain")
        self.send_response(200)
        self.end_headers()
        self.connection = self.tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb", buffering=0)
        self.scheme = "https"
        self.close_connection = False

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
        url = "%s://%s/files/%s" % (self.scheme, self.headers.get("Host") or urlsplit(self.path).netloc, name)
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
    if len(sys.argv) > 4:
        Handler.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        Handler.tls.load_cert_chain(sys.argv[3], sys.argv[4])
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("listening on %d, files in %s" % (server.server_port, Handler.files_dir), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

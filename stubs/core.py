#!/usr/bin/env python3
"""Stand-in for the PC's core (星核): a plain server that lets the app's code run, not the real core.

Usage: core.py --port N --models DIR [--host 127.0.0.1] [--advertise URL]

Protocol (JSON over HTTP; the phone's side is StarPointWorker and ModelDownloader):
  GET  /health                    -> 200 "ok"
  GET  /api/net                   -> {"base": the core's own line, --advertise or http://host:port}
  GET  /assets/models/<file>      -> the file from --models, whole (200) or from "Range: bytes=N-" (206)
  Phone (every body carries device_id, token, model, ready):
  POST /api/worker/poll           -> {"job": {"id", "messages"}} while ready and a prompt waits,
                                     {"unbind": request_id} while an unbind request waits; else {}
  POST /api/worker/result  + id, answer | error
  POST /api/worker/unbind  + request_id, accept
  POST /api/worker/pair           -> {"ok": true}
  Person at the PC:
  POST /api/prompt {"prompt"}     -> {"id"}
  GET  /api/answer?id=ID          -> {"answer"} or {"error"} once done, else {"pending": true}
  GET  /api/devices               -> {"devices": [{device_id, token, model, ready, unbind_answer}]}
  POST /api/unbind {"device_id"}  -> {"request_id"}
  GET  /api/pairs                 -> {"pairs": [device_id, ...]}
"""
import argparse
import json
import os
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

lock = threading.Lock()
devices, prompts, answers, unbinds, pairs = {}, [], {}, {}, []


class Core(BaseHTTPRequestHandler):
    def reply(self, obj, code=200, body=None, headers=()):
        data = body if body is not None else json.dumps(obj).encode()
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        with lock:
            if url.path == "/health":
                return self.reply(None, body=b"ok")
            if url.path == "/api/net":
                return self.reply({"base": args.advertise or f"http://{args.host}:{args.port}"})
            if url.path == "/api/answer":
                return self.reply(answers.get(q["id"][0], {"pending": True}))
            if url.path == "/api/devices":
                return self.reply({"devices": list(devices.values())})
            if url.path == "/api/pairs":
                return self.reply({"pairs": pairs})
        if url.path.startswith("/assets/models/"):
            return self.model(os.path.basename(url.path))
        self.reply({"error": "not found"}, 404)

    def model(self, name):
        path = os.path.join(args.models, name)
        if not os.path.isfile(path):
            return self.reply({"error": "no such model"}, 404)
        with open(path, "rb") as f:
            data = f.read()
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes="):
            start = int(rng[6:].split("-")[0])
            return self.reply(None, 206, data[start:], [("Content-Range", f"bytes {start}-{len(data) - 1}/{len(data)}")])
        self.reply(None, body=data)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        path = urlparse(self.path).path
        with lock:
            if path.startswith("/api/worker/"):
                dev = devices.setdefault(body["device_id"], {"device_id": body["device_id"]})
                dev.update({k: body[k] for k in ("token", "model", "ready")})
            if path == "/api/worker/poll":
                out = {}
                if body["ready"] and prompts:
                    out["job"] = prompts.pop(0)
                if body["device_id"] in unbinds:
                    out["unbind"] = unbinds[body["device_id"]]
                return self.reply(out)
            if path == "/api/worker/result":
                answers[body["id"]] = {k: body[k] for k in ("answer", "error") if k in body}
                return self.reply({})
            if path == "/api/worker/unbind":
                if unbinds.get(body["device_id"]) == body["request_id"]:
                    del unbinds[body["device_id"]]
                    dev["unbind_answer"] = body["accept"]
                return self.reply({})
            if path == "/api/worker/pair":
                pairs.append(body["device_id"])
                return self.reply({"ok": True})
            if path == "/api/prompt":
                pid = uuid.uuid4().hex
                prompts.append({"id": pid, "messages": [{"role": "user", "content": body["prompt"]}]})
                return self.reply({"id": pid})
            if path == "/api/unbind":
                unbinds[body["device_id"]] = rid = uuid.uuid4().hex
                return self.reply({"request_id": rid})
        self.reply({"error": "not found"}, 404)

    def log_message(self, *a):
        pass


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--models", required=True)
    ap.add_argument("--advertise", default="")
    args = ap.parse_args()
    ThreadingHTTPServer((args.host, args.port), Core).serve_forever()

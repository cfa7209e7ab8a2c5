#!/usr/bin/env python3
"""Stand-in for the vendor's device registration backend, which cannot be had here.

The app (CommonUtils.callSendRegistationIdService) posts the form fields MId (device id) and RegId
(push token) to /register, at the registration_url string resource: http://localhost:8089/register.
This server keeps the latest token of each device, in memory, and shows them all as JSON on
GET /registrations.  Run: python3 stubs/registration_backend.py [port]
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

registrations = {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != '/register':
            return self.send_error(404)
        length = int(self.headers.get('Content-Length', 0))
        form = parse_qs(self.rfile.read(length).decode('utf-8'), keep_blank_values=True)
        device_id = form.get('MId', [''])[0]
        registrations[device_id] = form.get('RegId', [''])[0]
        self.reply({'MId': device_id, 'RegId': registrations[device_id]})

    def do_GET(self):
        if self.path != '/registrations':
            return self.send_error(404)
        self.reply(registrations)

    def reply(self, body):
        data = json.dumps(body).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print(f'registration backend on http://localhost:{port}', flush=True)
    ThreadingHTTPServer(('localhost', port), Handler).serve_forever()

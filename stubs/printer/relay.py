#!/usr/bin/env python3
"""Printer stand-in, its relay: takes IPP-over-HTTP requests on 127.0.0.1:PORT, passes each to
ippeveprinter on 127.0.0.1:INNER and answers with its whole response, then closes the connection.
usage: relay.py PORT INNER"""
import http.client
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, INNER = int(sys.argv[1]), int(sys.argv[2])


class Relay(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def relay(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        upstream = http.client.HTTPConnection("127.0.0.1", INNER, timeout=60)
        headers = {k: v for k, v in self.headers.items() if k.lower() not in ("connection", "content-length")}
        upstream.request(self.command, self.path, body, headers)
        response = upstream.getresponse()
        data = response.read()
        upstream.close()
        self.send_response(response.status, response.reason)
        self.send_header("Content-Type", response.getheader("Content-Type", "application/ipp"))
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)
        self.close_connection = True

    do_POST = do_GET = relay


server = ThreadingHTTPServer(("127.0.0.1", PORT), Relay)
print("listening on", PORT, flush=True)
server.serve_forever()

#!/usr/bin/env python3
"""Stand-in for the app-store server (app2.appstore.example, cache-app2.appstore.example), for
tests and examples on this machine. HTTPS on port 443 of 127.0.0.1 and ::1, answering from appstore.json beside it, which is read again for each request:
  /get_country        -> {"cn": true|false}, the region that "regions" gives the caller's address
  /app_privacy?id=N   -> {"privacy_url": ...} for that id, {} for an unknown one
  /plugin_version     -> the latest plug-in version record, "latest"
Usage: appstore_server.py CERT KEY [PORT]"""
import json, os, socket, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'appstore.json')


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        with open(DATA) as f:
            data = json.load(f)
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if url.path == '/get_country':
            caller = self.client_address[0]
            answer = {'cn': data['regions'].get(caller, data['default_region']) == 'CN'}
        elif url.path == '/app_privacy':
            privacy = data['privacy'].get(query.get('id', [''])[0])
            answer = {'privacy_url': privacy} if privacy else {}
        elif url.path == '/plugin_version':
            answer = data['latest']
        else:
            self.send_error(404)
            return
        body = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


class IPv6Server(ThreadingHTTPServer):
    address_family = socket.AF_INET6


if __name__ == '__main__':
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    servers = [ThreadingHTTPServer(('127.0.0.1', port), Handler), IPv6Server(('::1', port), Handler)]
    for server in servers:
        server.socket = context.wrap_socket(server.socket, server_side=True)
        threading.Thread(target=server.serve_forever).start()

#!/usr/bin/env python3
"""Stand-in for 配音宝's update server, which can't be had: a small HTTP server on 127.0.0.1.

GET /version answers the JSON that AppUpdateUtil reads (verCode, version, info, apkUrl), built
from the options it is started with; apkUrl points back at this server, which serves the APK file
(GET and HEAD, with its Content-Length) for DownloadUtil. Any other path gets 404.

  python3 stubs/update_server.py --ver-code 2 --version 1.1.0 --info "新版本说明" --apk some.apk
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

APK_PATH = '/peiyinbao.apk'


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument('--port', type=int, default=8686, help='port on 127.0.0.1 (the string update_server uses 8686)')
    p.add_argument('--ver-code', type=int, required=True, help='versionCode offered (the app has 1)')
    p.add_argument('--version', required=True, help='versionName offered, e.g. 1.1.0')
    p.add_argument('--info', default='', help='the release notes')
    p.add_argument('--apk', required=True, help='the APK file offered')
    args = p.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            self.answer(True)

        def do_HEAD(self):
            self.answer(False)

        def answer(self, body):
            if self.path == '/version':
                data = json.dumps({'verCode': args.ver_code, 'version': args.version, 'info': args.info,
                                   'apkUrl': 'http://127.0.0.1:%d%s' % (self.server.server_port, APK_PATH)},
                                  ensure_ascii=False).encode('utf-8')
                self.send(200, 'application/json; charset=utf-8', data, body)
            elif self.path == APK_PATH and os.path.isfile(args.apk):
                with open(args.apk, 'rb') as f:
                    self.send(200, 'application/vnd.android.package-archive', f.read(), body)
            else:
                self.send(404, 'text/plain', b'not found\n', body)

        def send(self, code, kind, data, body):
            self.send_response(code)
            self.send_header('Content-Type', kind)
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            if body:
                self.wfile.write(data)

    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('update server on http://127.0.0.1:%d/version offering %s (%d)' % (args.port, args.version, args.ver_code), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()

#!/usr/bin/env bash
# Starts the app-store stand-in (appstore_server.py) in the background, after making its
# self-signed certificate and the trust store that the test JVM is given (stubs/run/).
set -e
cd "$(dirname "$0")"
mkdir -p run
if [ ! -f run/truststore.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=app2.appstore.example \
    -addext "subjectAltName=DNS:app2.appstore.example,DNS:cache-app2.appstore.example" \
    -keyout run/key.pem -out run/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias appstore -file run/cert.pem -keystore run/truststore.p12 \
    -storetype pkcs12 -storepass changeit >/dev/null
fi
pkill -f appstore_server.py || true
nohup python3 appstore_server.py run/cert.pem run/key.pem > run/server.log 2>&1 &
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done

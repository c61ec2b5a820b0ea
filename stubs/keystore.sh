#!/usr/bin/env bash
# Makes the stand-ins' self-signed certificate once (keytool): target/stand-in.p12, for localhost,
# 127.0.0.1 and the tribuna names that stubs/hosts points at this machine. The JVM that runs the
# app trusts it through -Djavax.net.ssl.trustStore.
set -euo pipefail
cd "$(dirname "$0")/.."
store=target/stand-in.p12
[ -f "$store" ] && exit 0
mkdir -p target
keytool -genkeypair -keystore "$store" -storetype PKCS12 -storepass y5stand-in -alias stand-in \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
    -ext "SAN=dns:localhost,ip:127.0.0.1,dns:tribuna.lol,dns:files.tribuna.lol,dns:static.futbolenlatv.com" 2>/dev/null

#!/bin/sh
# Stand-in for the app's server: regenerates its TLS key store (server.p12) and the matching trust store (trust.p12).
# The certificate names every host of ../hosts (plus localhost and 127.0.0.1) as a subject alternative name.
set -e
cd "$(dirname "$0")"
SAN=$(awk '$1 == "127.0.0.1" && $2 != "localhost" { printf "dns:%s,", $2 }' ../hosts)dns:localhost,ip:127.0.0.1
rm -f server.p12 trust.p12 stub.cer
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=$SAN" -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore server.p12 -storetype PKCS12 -storepass changeit -file stub.cer
keytool -importcert -noprompt -alias stub -file stub.cer -storetype PKCS12 -keystore trust.p12 -storepass changeit
rm -f stub.cer

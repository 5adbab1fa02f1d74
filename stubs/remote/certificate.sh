#!/usr/bin/env bash
# Stand-in certificate: makes target/stubs/server.p12 (a self-signed certificate for every name in
# stubs/remote/hosts, used by RemoteStandIn) and target/stubs/truststore.p12 (that certificate, which
# ./start and the tests hand to the JVM as javax.net.ssl.trustStore). Run by the build.
set -e
cd "$(dirname "$0")/../.."
out=target/stubs
names=$(grep -v '^#' stubs/remote/hosts | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u | paste -sd, -)
[ -f $out/truststore.p12 ] && [ "$(cat $out/names 2>/dev/null)" = "$names" ] && exit 0
mkdir -p $out && rm -f $out/server.p12 $out/truststore.p12 $out/server.pem
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "SAN=$(echo "$names" | sed 's/\([^,]*\)/dns:\1/g')" -keystore $out/server.p12 -storetype PKCS12 \
  -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore $out/server.p12 -storepass changeit -rfc -file $out/server.pem
keytool -importcert -noprompt -alias standin -file $out/server.pem -keystore $out/truststore.p12 \
  -storetype PKCS12 -storepass changeit
echo "$names" > $out/names

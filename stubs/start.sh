#!/usr/bin/env bash
# Starts the stand-in servers and waits until they answer: the carrier API replacement on
# http://localhost:18080/api (server/ApiServer.java) and the account site replacement on
# https://myaccount.carrier.example, port 443 (server/AccountSite.java). Earlier runs are stopped and
# their state (run/) cleared; the account site's certificate and the trust store the app's JVM uses
# are made here with keytool.
set -e
cd "$(dirname "$0")"
gson_version=2.10.1
gson=$HOME/.m2/repository/com/google/code/gson/gson/$gson_version/gson-$gson_version.jar
[ -f "$gson" ] || mvn -B -q dependency:get -Dartifact=com.google.code.gson:gson:$gson_version

[ -f run/pids ] && kill $(cat run/pids) 2>/dev/null || true
rm -rf run
mkdir run
keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=myaccount.carrier.example \
    -ext SAN=dns:myaccount.carrier.example,dns:localhost -keystore run/site.p12 -storetype PKCS12 -storepass changeit
keytool -exportcert -alias site -keystore run/site.p12 -storepass changeit -file run/site.crt
keytool -importcert -noprompt -alias site -file run/site.crt -keystore run/truststore.p12 -storetype PKCS12 -storepass changeit

nohup java -cp "$gson" server/ApiServer.java api-data.json run > run/api.log 2>&1 &
echo $! >> run/pids
nohup java -cp "$gson" server/AccountSite.java api-data.json run/site.p12 > run/site.log 2>&1 &
echo $! >> run/pids

# Each server prints a line with "ready" once it listens; one that exits before has failed.
for server in api site; do
    until grep -q ready run/$server.log; do
        kill -0 $(cat run/pids) 2>/dev/null || { echo "A stand-in server did not start:"; cat run/*.log; exit 1; }
        sleep 0.2
    done
done
cat run/api.log run/site.log

#!/usr/bin/env bash
# Starts what the app needs from stubs/ (the MQTT broker, the API stand-in on 127.0.0.1:${PORT:-8080})
# and launches the app's launcher, AgreeActivity, under Robolectric, printing what the screen shows.
# The broker and the API stand-in keep running until Ctrl-C, for trying the API by hand; on exit it
# stops the API stand-in and the broker, if it started that broker itself.
set -e
cd "$(dirname "$0")/../.."
port=${PORT:-8080}
server= broker=
trap 'kill $server $broker 2>/dev/null' EXIT
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  bash stubs/broker.sh
  broker=$(cat "${TMPDIR:-/tmp}/finder-mosquitto.pid")
fi
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
cp="target/test-classes:target/classes:$(cat target/cp.txt)"
java -cp "$cp" stubserver.ApiServer "$port" tcp://127.0.0.1:1883 stubs/server/accounts.json &
server=$!
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
java -Drobolectric.usePreinstrumentedJars=false -Dfinder.server="http://127.0.0.1:$port" -cp "$cp" StartApp \
  2>&1 | grep -v "^\[Robolectric\] WARN\|^Invalid ID"
echo "API stand-in: http://127.0.0.1:$port   MQTT broker: tcp://127.0.0.1:1883   (Ctrl-C stops)"
wait $server

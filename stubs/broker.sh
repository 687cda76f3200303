#!/usr/bin/env bash
# Starts the MQTT broker the app talks to (Debian's mosquitto) on 127.0.0.1:1883, unless one runs.
# Stand-in for the app's MQTT server: anonymous users allowed, so the app's placeholder user passes.
if (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then exit 0; fi
conf=${TMPDIR:-/tmp}/finder-mosquitto.conf
printf 'listener 1883 127.0.0.1\nallow_anonymous true\npersistence false\n' > "$conf"
mosquitto -c "$conf" > "${TMPDIR:-/tmp}/finder-mosquitto.log" 2>&1 &
echo $! > "${TMPDIR:-/tmp}/finder-mosquitto.pid"
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && exit 0
  sleep 0.1
done
echo "mosquitto did not start" >&2; exit 1

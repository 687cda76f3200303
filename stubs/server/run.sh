#!/usr/bin/env bash
# Starts the MQTT broker (stubs/broker.sh) and the API stand-in stubserver.ApiServer.
# Args (all optional): port (8080), MQTT url (tcp://127.0.0.1:1883), accounts file (stubs/server/accounts.json).
set -e
cd "$(dirname "$0")/../.."
bash stubs/broker.sh
M=${M2_REPO:-$HOME/.m2/repository}
CP=$M/com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar:$M/org/eclipse/paho/org.eclipse.paho.client.mqttv3/1.2.5/org.eclipse.paho.client.mqttv3-1.2.5.jar
javac -nowarn -d target/stubserver -cp "$CP" stubs/server/stubserver/*.java
exec java -cp "target/stubserver:$CP" stubserver.ApiServer "$@"

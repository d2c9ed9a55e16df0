#!/bin/sh
# Start command: builds the stand-ins and the app if needed, starts the stand-in server
# (stubserver.StubServer) in the background and runs the app on MicroEmulator with the HTTP proxy
# pointed at that server and the location stand-in reading the sample track. MicroEmulator runs
# through emulator.CommandMenu: F10 opens the command menu of a full-screen screen such as the map.
# Environment: PORT (default 8089), BT_PORT (default 8090), BUILD_DIR (default target), SERVER_DATA (default stubs/target/server-data).
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-8089}
BT_PORT=${BT_PORT:-8090}
BUILD_DIR=${BUILD_DIR:-target}
SERVER_DATA=${SERVER_DATA:-stubs/target/server-data}
TRACK=stubs/host/src/main/resources/track.txt

if [ ! -f "$HOME/.m2/repository/com/dranobex/stubs/host-stubs/1.0/host-stubs-1.0.jar" ] || [ ! -f "$BUILD_DIR/classes/com/dranobex/Dranobex.class" ]; then
    mvn -q -f stubs/pom.xml install -DskipTests
    mvn -q -DbuildDir="$BUILD_DIR" compile
fi
CP_FILE="$BUILD_DIR/run.classpath"
mvn -q -DbuildDir="$BUILD_DIR" dependency:build-classpath -Dmdep.outputFile="$CP_FILE" -DexcludeArtifactIds=rim-stubs
# MicroEmulator's jars first: bluecove.jar holds its own javax.microedition.io.Connector (no http:).
CP="$(tr ':' '\n' < "$CP_FILE" | grep /microemu- | paste -sd:):$(tr ':' '\n' < "$CP_FILE" | grep -v /microemu- | paste -sd:):$BUILD_DIR/classes"

java -cp "$CP" stubserver.StubServer "$PORT" "$SERVER_DATA" &
SERVER=$!
# The Bluetooth GPS device stand-in (emulated Bluetooth network on localhost:$BT_PORT), same track.
java -Dstubs.location.track="$TRACK" -Dbluecove.emu.rmiRegistryPort="$BT_PORT" -cp "$CP" gpsdevice.BluetoothGpsDevice &
DEVICE=$!
trap 'kill $SERVER $DEVICE 2>/dev/null' EXIT INT TERM
sleep 1

java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -Dmicroedition.location.version=1.0 -Dstubs.location.track="$TRACK" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort="$BT_PORT" \
    -cp "$CP" emulator.CommandMenu com.dranobex.Dranobex

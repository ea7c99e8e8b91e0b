#!/bin/sh
# Builds the game, starts the score server stand-in on 127.0.0.1:${SCORE_PORT:-8642} (left out
# with --no-server, to see the game's connection failures), then the game in MicroEmulator's
# window at 240x320. The proxy settings send the game's fixed score URLs to that port.
set -e
cd "$(dirname "$0")"
PORT=${SCORE_PORT:-8642}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ "$1" != "--no-server" ]; then
    java -cp target/classes ScoreServer "$PORT" &
    SERVER=$!
    trap 'kill $SERVER' EXIT
fi
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$(cat target/classpath.txt):target/refresh-man.jar" \
    org.microemu.app.Main --resizableDevice 240 320 --appclassloader system supertonicMan240

#!/bin/sh
# Builds the game and starts it in MicroEmulator's window at 240x320.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "$(cat target/classpath.txt):target/refresh-man.jar" org.microemu.app.Main \
    --resizableDevice 240 320 --appclassloader system supertonicMan240

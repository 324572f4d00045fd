#!/usr/bin/env bash
# Starts the app under Robolectric and reads typed commands from standard input (see README).
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
    com.galmetix.app.gearconfig.start.Start

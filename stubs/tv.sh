#!/usr/bin/env bash
# Starts the app as a TV launches it, under Robolectric with the TV-and-remote stand-in
# (stubs/tv/luma/stubs/Tv.java) and the stand-in servers; remote commands come on standard input.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false "$@" -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" tv.luma.stubs.Tv

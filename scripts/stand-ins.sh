#!/bin/sh
# Starts the stand-in servers of stubs/servers on 127.0.0.1 until Ctrl-C. With no role option every
# role starts on its usual port; e.g. `sh scripts/stand-ins.sh --openai 8080 --ollama 11434 --api-key k`.
# Options are listed at main() in stubs/servers/StandInServers.kt. Builds the test classes first.
set -e
cd "$(dirname "$0")/.."
. scripts/java.sh
MAVEN_OPTS="${MAVEN_OPTS:--Xmx3g}" JAVA_HOME="$JAVA21_HOME" exec mvn -B -q test-compile \
  org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=ai.galdator.stubs.StandInServersKt \
  -Dexec.classpathScope=test -Dexec.args="$*"

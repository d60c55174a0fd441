#!/bin/sh
# Builds the app and runs its Robolectric tests on a Java 21+ JVM (multiplatform-markdown-renderer ships
# Java 21 class files). Takes JAVA21_HOME, else the newest Temurin/OpenJDK 21+ under /usr/lib/jvm.
set -e
cd "$(dirname "$0")/.."
. scripts/java.sh
MAVEN_OPTS="${MAVEN_OPTS:--Xmx8g}" JAVA_HOME="$JAVA21_HOME" exec mvn -B "$@" test

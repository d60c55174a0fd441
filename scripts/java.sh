# Sourced by the scripts: sets JAVA21_HOME to a Java 21+ JDK (the folder's name differs on Arm).
if [ -z "$JAVA21_HOME" ]; then
  for d in $(ls -d /usr/lib/jvm/temurin-2[5-9]* /usr/lib/jvm/temurin-2[1-4]* /usr/lib/jvm/java-2[1-9]-openjdk* 2>/dev/null); do
    [ -x "$d/bin/java" ] && { JAVA21_HOME=$d; break; }
  done
fi
[ -x "$JAVA21_HOME/bin/java" ] || { echo "no Java 21+ JDK found under /usr/lib/jvm (set JAVA21_HOME)" >&2; exit 1; }
export JAVA21_HOME

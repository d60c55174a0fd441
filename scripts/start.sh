#!/bin/sh
# Starts the app under Robolectric (its host here) and saves what it shows to target/screenshots/start.png.
#   sh scripts/start.sh [--open-thread ID | --send-text TEXT | --send FILE | --view FILE] [maven options]
# The app's files stay in target/start-home between starts; delete that folder for a fresh install.
set -e
cd "$(dirname "$0")/.."
opt=
case "$1" in
  --open-thread) opt="-Dstart.openThread=$2"; shift 2 ;;
  --send-text) opt="-Dstart.sendText=$2"; shift 2 ;;
  --send) opt="-Dstart.send=$(realpath "$2")"; shift 2 ;;
  --view) opt="-Dstart.view=$(realpath "$2")"; shift 2 ;;
esac
sh scripts/test.sh -q -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "-Dstart.home=$PWD/target/start-home" ${opt:+"$opt"} "$@"
ls -l target/screenshots/start.png

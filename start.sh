#!/usr/bin/env bash
# The app's start: opens a screen under Robolectric (the device here) with the stub podcast host running.
#   bash start.sh [Screen] [steps]    e.g.  bash start.sh Podcast37184 "tap:Folk Corner episode 1"
# Screen defaults to the first launcher entry of the manifest. Steps: see stubs/java/stubs/Start.java.
# Prints the screen's visible texts and menu, and writes target/screen.png.
cd "$(dirname "$0")" || exit 1
exec mvn -q test -Dtest=stubs.Start -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -Dscreen="${1:-}" -Dsteps="${2:-}"

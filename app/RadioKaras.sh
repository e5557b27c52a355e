#!/bin/sh
# Starts RadioKaras from its application folder (conf.ini, sleep.mp3, db/), after `mvn package`.
cd "$(dirname "$0")" || exit 1
exec java $JAVA_OPTS -Dradiokaras.home="$PWD" -cp "../target/classes:../target/lib/*" bl.radio.RadioKaras "$@"

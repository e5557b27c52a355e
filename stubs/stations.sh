#!/bin/bash
# Stand-in for real internet radio stations, for local use and tests:
# Debian's icecast2 on 127.0.0.1, fed by ffmpeg sine tones (MP3) on
# mounts /rock, /jazz, /news. Also copies stubs/db into app/db (no overwrite).
# Usage: stations.sh start | stop | title MOUNT "Artist - Song"
# Env: STATIONS_PORT (8000), STATIONS_PASSWORD (hackme, also admin's),
# STATIONS_DIR (work dir), STATIONS_BURST (icecast burst-size, 65536)
set -e
P=${STATIONS_PORT:-8000} W=${STATIONS_PASSWORD:-hackme}
D=${STATIONS_DIR:-${XDG_RUNTIME_DIR:-/tmp}/radiokaras-stations}
H=$(dirname "$0")
title() {
  curl -sf -G -u "admin:$W" --data-urlencode "song=$2" \
    "http://127.0.0.1:$P/admin/metadata?mount=/$1&mode=updinfo" | grep -q success
}
case $1 in
start)
  [ -f "$D/pids" ] && { echo "already started ($D/pids)"; exit 1; }
  mkdir -p "$D/log" "$H/../app/db"; cp -rn "$H/db/." "$H/../app/db/"
  S=; [ "$(id -u)" = 0 ] && { chown nobody:nogroup "$D/log"
    S='<security><changeowner><user>nobody</user><group>nogroup</group></changeowner></security>'; }
  cat > "$D/icecast.xml" <<X
<icecast><limits><sources>10</sources><burst-size>${STATIONS_BURST:-65536}</burst-size></limits>
<authentication><source-password>$W</source-password>
<admin-user>admin</admin-user><admin-password>$W</admin-password></authentication>
<hostname>127.0.0.1</hostname>
<listen-socket><port>$P</port><bind-address>127.0.0.1</bind-address></listen-socket>
<paths><logdir>$D/log</logdir><webroot>/usr/share/icecast2/web</webroot>
<adminroot>/usr/share/icecast2/admin</adminroot></paths>
<logging><accesslog>access.log</accesslog><errorlog>error.log</errorlog></logging>$S</icecast>
X
  nohup icecast2 -c "$D/icecast.xml" >"$D/icecast.out" 2>&1 & echo $! > "$D/pids"
  for i in $(seq 50); do curl -s -o /dev/null "http://127.0.0.1:$P/" && break; sleep .2; done
  for s in rock:440:Rock jazz:550:Jazz news:660:News; do IFS=: read m f n <<<"$s"
    nohup ffmpeg -nostdin -loglevel error -re -f lavfi -i "sine=frequency=$f" \
      -c:a libmp3lame -b:a 64k -content_type audio/mpeg -ice_name "Stub $n" -f mp3 \
      "icecast://source:$W@127.0.0.1:$P/$m" >"$D/$m.out" 2>&1 & echo $! >> "$D/pids"
  done
  for m in rock jazz news; do
    for i in $(seq 50); do title $m "Stub ${m^} - Tone" && break; sleep .2; done
  done ;;
title) title "$2" "$3" ;;
stop) [ -f "$D/pids" ] || exit 0; L=$(tac "$D/pids" | tr '\n' ,); kill ${L//,/ } 2>/dev/null || :
  for i in $(seq 50); do ps -o stat= -p "${L%,}" | grep -q '^[^Z]' || break; sleep .2; done
  rm -f "$D/pids" ;;
*) sed -n 5p "$0"; exit 1 ;;
esac

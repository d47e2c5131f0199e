#!/usr/bin/env bash
# Starts the stand-ins on 127.0.0.1 in the background and prints the settings that point the program at them:
#   provider (Xtream-style server + the --conn-check counting server)  http://127.0.0.1:PORT
#   panel host (HTTPS, licence always refused)                         https://localhost:PORT+1/
#   OpenSubtitles (HTTPS)                                              https://localhost:PORT+2/api/v1/
# Usage: stubs/start.sh [PORT=8710] [--no-bundle]     stubs/start.sh stop
# Media, certificate, trust store and logs go to the git-ignored stubs/media/ and stubs/run/.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"; RUN="$HERE/run"; mkdir -p "$RUN"
stop() { [ -f "$RUN/pids" ] && while read -r p; do kill "$p" 2>/dev/null || true; done < "$RUN/pids"; rm -f "$RUN/pids"; }
stop
[ "${1:-}" = stop ] && exit 0
PORT=8710; NB=""
for a in "$@"; do case "$a" in --no-bundle) NB=--no-bundle ;; *) PORT="$a" ;; esac; done
P1=$((PORT + 1)); P2=$((PORT + 2))

"$HERE/media.sh"
if [ ! -s "$RUN/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost -keyout "$RUN/key.pem" -out "$RUN/cert.pem" \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" 2>/dev/null
  rm -f "$RUN/truststore.p12"
fi
if [ ! -s "$RUN/truststore.p12" ]; then   # the stand-ins' certificate, plus the JDK's own CAs when found
  CACERTS="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts"
  [ -f "$CACERTS" ] && keytool -importkeystore -noprompt -srckeystore "$CACERTS" -srcstorepass changeit \
    -destkeystore "$RUN/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
  keytool -importcert -noprompt -alias stubs-localhost -file "$RUN/cert.pem" -keystore "$RUN/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
mkdir -p "$RUN/classpath"; echo stub-opensubtitles-key > "$RUN/classpath/opensubtitles-key.txt"

cd "$HERE"
python3 -B provider.py "$PORT" $NB > "$RUN/provider.log" 2>&1 & echo $! >> "$RUN/pids"
python3 -B panel.py "$P1" "$RUN" "http://127.0.0.1:$PORT" > "$RUN/panel.log" 2>&1 & echo $! >> "$RUN/pids"
python3 -B opensubs.py "$P2" "$RUN" > "$RUN/opensubs.log" 2>&1 & echo $! >> "$RUN/pids"
for url in "http://127.0.0.1:$PORT/stats" "https://localhost:$P1/api/app-version" "https://localhost:$P2/file/"; do
  for _ in $(seq 50); do curl -sk -o /dev/null "$url" && continue 2; sleep 0.2; done
  echo "a stand-in did not start; see $RUN/*.log" >&2; tail -n 5 "$RUN"/*.log >&2; stop; exit 1
done
JAR="$(ls "$HERE"/../target/player-desktop-*.jar 2>/dev/null | head -n 1 || true)"
JAR="$(realpath -m "${JAR:-$HERE/../target/player-desktop-0.1.0-SNAPSHOT.jar}")"
cat <<EOF
Stand-ins running (logs: $RUN/*.log; stop: stubs/start.sh stop)
  provider   http://127.0.0.1:$PORT  ${NB:+(bundle off) }accounts alice / alice-pass, bob / bob-pass; codes STUB-ALICE-1, STUB-BOB-2
  panel      https://localhost:$P1/  (licence routes refused)
  subtitles  https://localhost:$P2/api/v1/
Settings for the program:
  export IXTATO_PANEL=https://localhost:$P1/
  export IXTATO_OPENSUBTITLES=https://localhost:$P2/api/v1/
  export IXTATO_ROOT=$RUN/root
  JAVA="java -Djavax.net.ssl.trustStore=$RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -cp $JAR:$(dirname "$JAR")/lib/*:$RUN/classpath com.ixtato.player.desktop.MainKt"
Examples:
  \$JAVA --data-check http://127.0.0.1:$PORT STUB-ALICE-1
  \$JAVA --play-check 20 http://127.0.0.1:$PORT/live/alice/alice-pass/101.ts
  \$JAVA --play-check 20 http://127.0.0.1:$PORT/movie/alice/alice-pass/201.mp4
  MODE=normal,dead \$JAVA --conn-check http://127.0.0.1:$PORT film10.mkv
  \$JAVA        (log in with http://127.0.0.1:$PORT alice / alice-pass, or the code STUB-ALICE-1)
EOF

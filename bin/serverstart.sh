#!/bin/sh
# Starts the server from the repository root after `mvn -B verify`.
# Settings: the server home (default wasp/), the listening URL (default http://localhost:6060).
cd "$(dirname "$0")/.." || exit 1
exec java -cp "target/classes:target/lib/*" \
  -Dwasp.location="${WASP_LOCATION:-wasp/}" \
  -Dwasp.server.url="${WASP_SERVER_URL:-http://localhost:6060}" \
  "$@" com.ixretia.wasp.core.ServerStart

#!/bin/sh
# Starts the server from the repository root after `mvn -B verify`, or from an installed product.
# Settings: the server home (default wasp/; in an installation, the installation folder), the listening URL
# (default http://localhost:6060; in an installation, the host and port chosen in the installer).
cd "$(dirname "$0")/.." || exit 1
if [ -d lib ]; then
  CP="lib/*"; HOME_DIR=$(pwd)/
  HOST=$(sed -n 's/^wasp\.host=//p' conf/installer.properties 2>/dev/null)
  PORT=$(sed -n 's/^wasp\.http\.port=//p' conf/installer.properties 2>/dev/null)
  URL="http://${HOST:-localhost}:${PORT:-6060}"
else
  CP="target/classes:target/lib/*"; HOME_DIR=wasp/; URL=http://localhost:6060
fi
exec java -cp "$CP" \
  -Dwasp.location="${WASP_LOCATION:-$HOME_DIR}" \
  -Dwasp.server.url="${WASP_SERVER_URL:-$URL}" \
  "$@" com.ixretia.wasp.core.ServerStart

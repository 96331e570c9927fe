#!/bin/sh
# MsgStoreTool: shows, deletes or drops what the persistent message store holds.
# Usage: bin/msgstoretool.sh [options] show|delete|drop   (after "mvn -B verify"; -h prints the options)
# The server home is wasp/ of this checkout unless WASP_LOCATION names another.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
WASP_LOCATION=${WASP_LOCATION:-$HOME_DIR/wasp}
exec java -Dwasp.location="$WASP_LOCATION" -cp "$HOME_DIR/target/classes:$HOME_DIR/target/lib/*" \
    com.ixretia.wasp.tools.msgstoretool.Main "$@"

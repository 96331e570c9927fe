#!/bin/sh
# MsgStoreTool: shows, deletes or drops what the persistent message store holds.
# Usage: bin/msgstoretool.sh [options] show|delete|drop   (after "mvn -B verify"; -h prints the options)
# The server home is wasp/ of this checkout (in an installation, the installation folder) unless
# WASP_LOCATION names another.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
if [ -d "$HOME_DIR/lib" ]; then CP="$HOME_DIR/lib/*"; HOME_DEFAULT=$HOME_DIR; else
  CP="$HOME_DIR/target/classes:$HOME_DIR/target/lib/*"; HOME_DEFAULT=$HOME_DIR/wasp; fi
WASP_LOCATION=${WASP_LOCATION:-$HOME_DEFAULT}
exec java -Dwasp.location="$WASP_LOCATION" -cp "$CP" \
    com.ixretia.wasp.tools.msgstoretool.Main "$@"

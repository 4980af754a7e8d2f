#!/bin/sh
# Stand-in for the update server's update.sh. $1 is the folder that holds IDE4GR.app, $2 the pid
# of the IDE. It waits for the IDE to end, then puts the IDE4GR.app unzipped beside it in place of
# $1/IDE4GR.app. It goes on after the IDE has gone, so it writes to update.log beside it.
here=$(cd "$(dirname "$0")" && pwd)
exec >>"$here/update.log" 2>&1
while kill -0 "$2" 2>/dev/null; do
	sleep 1
done
rm -rf "$1/IDE4GR.app" && cp -R "$here/IDE4GR.app" "$1/IDE4GR.app" && echo "update.sh: $1/IDE4GR.app replaced with $here/IDE4GR.app"

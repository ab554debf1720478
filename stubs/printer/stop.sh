#!/bin/sh
# Stops the printer stand-in that start.sh started in WORKDIR (by the ids it wrote there).
# usage: stop.sh WORKDIR
for name in relay printer dbus; do
  [ -f "$1/$name.pid" ] && kill "$(cat "$1/$name.pid")" 2>/dev/null
  rm -f "$1/$name.pid"
done
exit 0

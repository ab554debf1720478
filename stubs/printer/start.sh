#!/bin/sh
# Printer stand-in: Debian's ippeveprinter (cups-ipp-utils), a real IPP printer, on loopback only,
# behind relay.py, which closes each connection after its response (ippeveprinter holds it 30 s).
# usage: start.sh PORT FORMATS WORKDIR      e.g. start.sh 631 application/pdf /tmp/printer
#   FORMATS: application/pdf, or image/pwg-raster for a printer that takes no PDF.
# The printer is at ipp://127.0.0.1:PORT/ipp/print; each job's file stays in WORKDIR/spool.
# stop.sh WORKDIR stops what this started.
set -eu
PORT=$1; FORMATS=$2; WORK=$3; INNER=$((PORT + 10000))
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$WORK/spool"
# ippeveprinter's DNS-SD client needs a D-Bus bus to reach; with -r off it registers nothing.
dbus-daemon --session --address="unix:path=$WORK/bus.sock" --nofork --nopidfile >"$WORK/dbus.log" 2>&1 &
echo $! >"$WORK/dbus.pid"
for i in 1 2 3 4 5 6 7 8 9 10; do [ -S "$WORK/bus.sock" ] && break; sleep 0.2; done
# -k keeps each job's file in the spool; /bin/true "prints" it at once.
DBUS_SYSTEM_BUS_ADDRESS="unix:path=$WORK/bus.sock" \
  ippeveprinter -v -n localhost -p "$INNER" -d "$WORK/spool" -k -f "$FORMATS" -r off -c /bin/true "Printer$PORT" \
  >"$WORK/printer.log" 2>&1 &
echo $! >"$WORK/printer.pid"
for i in $(seq 1 25); do grep -q '^printer-uri-supported' "$WORK/printer.log" 2>/dev/null && break; sleep 0.2; done
python3 "$HERE/relay.py" "$PORT" "$INNER" >"$WORK/relay.log" 2>&1 &
echo $! >"$WORK/relay.pid"
for i in $(seq 1 25); do grep -q listening "$WORK/relay.log" 2>/dev/null && break; sleep 0.2; done
echo "printer stand-in ($FORMATS) at ipp://127.0.0.1:$PORT/ipp/print"

#!/bin/sh
# Stand-in for dcm4che 2's dcmecho toolkit script (DICOM verification, C-ECHO), which no registry
# serves: it hands on to dcmtk's echoscu (Debian package dcmtk).
#   dcmecho.bat [-L AET] AET@host:port
# Prints "Connected to ..." when the peer answers the echo, else an "ERROR: ..." line.
local=DCMECHO; remote=
while [ $# -gt 0 ]; do
  case "$1" in
    -L) local="${2%%@*}"; shift 2 ;;
    *) remote="$1"; shift ;;
  esac
done
aet="${remote%%@*}"; hostport="${remote#*@}"; host="${hostport%:*}"; port="${hostport##*:}"
if [ -z "$remote" ] || [ "$hostport" = "$remote" ]; then
  echo "ERROR: expected AET@host:port"; exit 2
fi
if echoscu -aet "$local" -aec "$aet" -to 5 -ta 5 "$host" "$port" 2>/dev/null; then
  echo "Connected to $aet@$host:$port"
  echo "Perform Verification (C-ECHO) done"
else
  echo "ERROR: Failed to establish association with $aet@$host:$port"
  exit 1
fi

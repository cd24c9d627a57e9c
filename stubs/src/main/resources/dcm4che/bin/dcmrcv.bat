#!/bin/sh
# Stand-in for dcm4che 2's dcmrcv toolkit script (a DICOM storage SCP), which no registry serves:
# it hands on to dcmtk's storescp (Debian package dcmtk).
#   dcmrcv.bat [AET[@host]:]port [-dest folder]
# Received objects are written as Part 10 files (explicit VR little endian) into the folder, one
# file per SOP instance, named by its SOP instance UID with .dcm appended.
# The SCP runs until the program that started this script ends.
aet=DCMRCV; port=; dest=.
while [ $# -gt 0 ]; do
  case "$1" in
    -dest) dest="$2"; shift 2 ;;
    *:*) a="${1%:*}"; aet="${a%%@*}"; port="${1##*:}"; shift ;;
    [0-9]*) port="$1"; shift ;;
    *) shift ;;
  esac
done
[ -n "$port" ] || { echo "ERROR: no port given" >&2; exit 2; }
# the program passes a Windows-style "dir"\sub path: drop the quotes, turn \ into /
dest=$(printf '%s' "$dest" | tr -d '"' | tr '\\' '/')
mkdir -p "$dest" || exit 1
parent=$PPID
storescp --aetitle "$aet" --output-directory "$dest" +te -fe .dcm "$port" >"$dest.log" 2>&1 &
scp=$!
while kill -0 "$parent" 2>/dev/null && kill -0 "$scp" 2>/dev/null; do sleep 2; done
kill "$scp" 2>/dev/null
wait "$scp" 2>/dev/null
exit 0

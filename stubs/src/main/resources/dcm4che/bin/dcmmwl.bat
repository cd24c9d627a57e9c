#!/bin/sh
# Stand-in for dcm4che 2's dcmmwl toolkit script (modality worklist query, C-FIND SCU), which no
# registry serves: it hands on to dcmtk's findscu (Debian package dcmtk).
#   dcmmwl.bat [-L AET[@host]] AET@host:port [-r tag...] [-q<attr>=<value>...] [-date=yyyyMMdd]
#   attr: a tag as 8 hex digits or a keyword; Modality and the date go into the Scheduled
#   Procedure Step; -r adds return keys.
# Output on stdout, written all at once when the query is done: for each worklist item a line
# "Received matching entry #n:" followed by its attributes, one per line, in the form
#   (0010,0010) PN [LAST^FIRST]  # 10, 1 PatientName
# and a last line "Received <n> matching entries".
local=DCMMWL; remote=; sps="-k ScheduledProcedureStepSequence[0].Modality"
date=
set -f
keys=""
addkey() { keys="$keys
$1"; }
while [ $# -gt 0 ]; do
  case "$1" in
    -L) local="${2%%@*}"; shift 2 ;;
    -r) shift
        while [ $# -gt 0 ] && printf '%s' "$1" | grep -Eq '^[0-9A-Fa-f]{8}$'; do
          t="$1"; addkey "$(echo "$t" | cut -c1-4),$(echo "$t" | cut -c5-8)"; shift
        done ;;
    -date=*) date="${1#-date=}"; shift ;;
    -q*=*) kv="${1#-q}"; k="${kv%%=*}"; v="${kv#*=}"
        if printf '%s' "$k" | grep -Eq '^[0-9A-Fa-f]{8}$'; then
          k="$(echo "$k" | cut -c1-4),$(echo "$k" | cut -c5-8)"
        fi
        case "$k" in
          Modality|0008,0060) sps="-k ScheduledProcedureStepSequence[0].Modality=$v" ;;
          *) addkey "$k=$v" ;;
        esac
        shift ;;
    -*) shift ;;
    *) remote="$1"; shift ;;
  esac
done
aet="${remote%%@*}"; hostport="${remote#*@}"; host="${hostport%:*}"; port="${hostport##*:}"
if [ -z "$remote" ] || [ "$hostport" = "$remote" ]; then
  echo "ERROR: expected AET@host:port" >&2; exit 2
fi
tmp=$(mktemp -d) || exit 1
trap 'rm -rf "$tmp"' EXIT
set -- -W -aet "$local" -aec "$aet" -to 10 -ta 10 -X -od "$tmp" $sps \
  -k "ScheduledProcedureStepSequence[0].ScheduledProcedureStepStartDate=$date" \
  -k "ScheduledProcedureStepSequence[0].ScheduledStationAETitle" \
  -k "ScheduledProcedureStepSequence[0].ScheduledProcedureStepDescription" \
  -k "ScheduledProcedureStepSequence[0].ScheduledStationName" \
  -k "ScheduledProcedureStepSequence[0].ScheduledProcedureStepID" \
  -k PatientName -k PatientID -k PatientBirthDate -k PatientSex -k PatientWeight \
  -k AccessionNumber -k ReferringPhysicianName -k StudyInstanceUID \
  -k RequestedProcedureID -k RequestedProcedureDescription
IFS='
'
for k in $keys; do set -- "$@" -k "$k"; done
unset IFS
if ! findscu "$@" "$host" "$port" >"$tmp/log" 2>&1; then
  echo "ERROR: worklist query to $aet@$host:$port failed" >&2
  cat "$tmp/log" >&2
  exit 1
fi
set +f
n=0
for f in "$tmp"/rsp*.dcm; do
  [ -f "$f" ] || continue
  n=$((n + 1))
  echo "Received matching entry #$n:"
  dcmdump -q "$f" | grep '^ *(' | grep -v '^(0002,' \
    | sed -E -e 's/\(([0-9a-f]{4}),([0-9a-f]{4})\)/(\U\1,\U\2)/' -e 's/\(no value available\)/[]/'
done >"$tmp/out"
echo "Received $n matching entries" >>"$tmp/out"
cat "$tmp/out"

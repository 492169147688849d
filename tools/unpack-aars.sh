#!/usr/bin/env bash
# AAR bridge step (exec-maven-plugin, process-resources):
#   unpack-aars.sh AAR_FILES_DIR AAR_DIR CLASSES_DIR
# Unpacks each AAR in AAR_FILES_DIR to AAR_DIR/<name>/ and merges its classes.jar and
# libs/*.jar into CLASSES_DIR (the bridge module's target/classes).
set -euo pipefail
SRC=$1; DST=$2; CLS=$3
rm -rf "$DST" "$CLS"
mkdir -p "$DST" "$CLS"
n=0
for f in "$SRC"/*.aar; do
  [ -e "$f" ] || continue
  d="$DST/$(basename "$f" .aar)"
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    # exit 1 = warnings only (e.g. an empty classes.jar), 11 = nothing matched: both fine
    rc=0
    unzip -qq -o "$j" -d "$CLS" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
      'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*/module-info.class' 2>/dev/null || rc=$?
    if [ $rc -ne 0 ] && [ $rc -ne 1 ] && [ $rc -ne 11 ]; then echo "unzip $j failed: $rc" >&2; exit $rc; fi
  done
  n=$((n+1))
done
echo "unpack-aars: $n AARs -> $CLS"

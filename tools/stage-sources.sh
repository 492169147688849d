#!/usr/bin/env bash
# Source step of the Maven build (exec-maven-plugin, generate-sources):
#   stage-sources.sh PROJECT_DIR OUT_DIR
# Copies src/main/java and each stand-in's sources (stubs/*/src) to OUT_DIR, less the first-commit
# files listed in build-excluded.txt (paths under src/main/java; those not yet in the build).
set -euo pipefail
P=$(cd "$1" && pwd); OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$P/src/main/java/." "$OUT/"
for s in "$P"/stubs/*/src; do [ -d "$s" ] && cp -r "$s/." "$OUT/"; done
n=0
if [ -f "$P/build-excluded.txt" ]; then
  while IFS= read -r f; do
    f=${f%%#*}; f=$(echo "$f" | xargs)
    [ -n "$f" ] || continue
    rm -f "$OUT/$f"; n=$((n+1))
  done < "$P/build-excluded.txt"
fi
echo "stage-sources: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) source files, $n left out (build-excluded.txt)"

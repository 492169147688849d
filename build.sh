#!/usr/bin/env bash
# One command from a clean clone: installs aapt (+ framework-res) if missing, then builds and
# runs the tests. Not -q: Surefire's "Tests run:" lines must stay in the output.
set -euo pipefail
cd "$(dirname "$0")"
bash tools/ensure-aapt.sh
exec mvn -B -ntp test "$@"

#!/usr/bin/env bash
# Starts the stub back end on 127.0.0.1:18099, runs the example app under Robolectric against it,
# then prints what the back end received.
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
java stubs/backend/StubBackend.java 18099 stubs/backend/data 0 > "$log" 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q LISTENING "$log" && break; sleep 0.2; done
mvn -B -q -Pexample test
echo "== What the back end received =="
grep -v "^LISTENING" "$log" || true

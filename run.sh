#!/usr/bin/env bash
# ./run.sh test   builds the app and passes its tests against the stand-in server of stubs/server.
# ./run.sh start  starts the app as this host runs it: MainActivity under Robolectric against the
#                 stand-in server; prints the text on its screen and writes target/screen.png.
# Both install what the build needs (Debian's aapt2 and framework-res, the server's npm packages)
# and start the stand-in server for as long as they run.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt2 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
(cd stubs/server && npm ci --no-audit --no-fund --silent)
node stubs/server/server.js &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do (: </dev/tcp/127.0.0.3/8790) 2>/dev/null && break; sleep 0.2; done
case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=StartApp ;;
    *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# One command for a fresh machine: installs the Debian tools if missing, then runs Maven.
#   bash build.sh                 -> mvn -B -ntp test
#   bash build.sh -Dtest=AppLauncher test
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
[ $# -gt 0 ] || set -- test
exec mvn -B -ntp "$@"

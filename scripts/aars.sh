#!/usr/bin/env bash
# Maven cannot put an AAR on a classpath: copy the AARs that the pom names from the registry
# (through the local Maven repository) and unpack each one's classes.jar as lib/aar/NAME.jar.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B dependency:copy@copy-aars
for aar in lib/aar/*.aar; do
  unzip -p "$aar" classes.jar > "${aar%.aar}.jar"
done

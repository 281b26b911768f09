#!/usr/bin/env bash
# Puts cordova-android 3.7.2's framework sources (all but DroidGap.java, whose 2.x form is a
# stand-in in stubs/) into <build-dir>/cordova-src, from the npm registry, once per build dir.
# Usage: cordova.sh <build-dir>
set -euo pipefail
TARGET=$1
OUT="$TARGET/cordova-src"
[ -f "$OUT/org/apache/cordova/CordovaActivity.java" ] && exit 0
command -v npm >/dev/null || { echo "npm not found" >&2; exit 1; }
TMP="$TARGET/cordova-npm"
rm -rf "$TMP" "$OUT"; mkdir -p "$TMP" "$OUT"
(cd "$TMP" && npm pack --silent cordova-android@3.7.2 >/dev/null)
tar xzf "$TMP"/cordova-android-3.7.2.tgz -C "$TMP" package/framework/src
cp -r "$TMP"/package/framework/src/. "$OUT"/
rm "$OUT/org/apache/cordova/DroidGap.java"

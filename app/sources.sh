#!/bin/bash
# Copies ../src/main/java into target/app-src, less the files that excluded-sources.txt names (paths
# under io/quavomex/app), which do not compile yet.
set -euo pipefail
root="$1"; target="$2"
rm -rf "$target/app-src"
mkdir -p "$target"
cp -a "$root/src/main/java" "$target/app-src"
# excluded-local.txt (not tracked) may leave out more files in a working copy, to build faster.
cat "$(dirname "$0")"/excluded-*.txt 2>/dev/null | grep -v '^\s*\(#\|$\)' | while read -r f; do
  rm -rf "$target/app-src/io/quavomex/app/$f"
done

#!/bin/bash
# Unpacks the AARs listed in TARGET/aars.txt (written by dependency:build-classpath): their classes.jar
# and libs/*.jar into TARGET/classes, their res/ into TARGET/aar-res/<name>/res (made readable for
# Debian's aapt v1), their assets into TARGET/aar-assets, and their packages into TARGET/aar-packages.txt.
set -euo pipefail
target="$1"
list="$target/aars.txt"
stamp="$target/unpacked.stamp"
sig="$(cat "$list"; sha1sum < "$0")"
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sig" ]; then exit 0; fi
rm -rf "$target/classes" "$target/aar-res" "$target/aar-assets" "$target/aar-work"
mkdir -p "$target/classes" "$target/aar-res" "$target/aar-assets" "$target/aar-work"
: > "$target/aar-packages.txt"
{ tr ':' '\n' < "$list"; echo; } | while read -r aar; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  work="$target/aar-work/$name"
  mkdir -p "$work"
  unzip -q -o "$aar" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    mkdir -p "$target/aar-res/$name"
    cp -r "$work/res" "$target/aar-res/$name/res"
    # aapt v1 knows neither <id name=".."/> in values nor attributes newer than its framework (lStar).
    find "$target/aar-res/$name/res" -name '*.xml' -print0 | xargs -0 sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\s*android:lStar="[^"]*"##g' \
      -e '/<item name="android:lStar">/d' \
      -e '/<attr name="android:lStar"\s*\/>/d' \
      -e '/<attr name="lStar" format="float"\s*\/>/d'
  fi
  if [ -d "$work/assets" ]; then cp -r "$work/assets/." "$target/aar-assets/"; fi
  # Libraries with resources get their R class from aapt.
  if [ -s "$work/R.txt" ]; then
    grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -1 | cut -d'"' -f2 >> "$target/aar-packages.txt"
  fi
done
rm -rf "$target/aar-work" "$target/classes/META-INF"/*.SF "$target/classes/META-INF"/*.RSA "$target/classes/META-INF"/*.DSA "$target/classes/module-info.class"
echo "$sig" > "$stamp"

#!/bin/bash
# Packages the app's manifest, res and assets with Debian's aapt v1, merged with the libraries'
# res and assets that deps/unpack-aars.sh unpacked. Writes target/resources.ap_, the merged assets
# and the libraries' R classes; the app's own R stays the committed R.java.
set -euo pipefail
root="$1"; target="$2"; deps="$3"
main="$root/src/main"
out="$target/resources.ap_"
if [ -f "$out" ] && [ -z "$(find "$main/AndroidManifest.xml" "$main/res" "$deps/unpacked.stamp" \
      $( [ -d "$main/assets" ] && echo "$main/assets" ) -newer "$out" 2>/dev/null | head -1)" ]; then
  exit 0
fi
res=(-S "$main/res")
for d in "$deps"/aar-res/*/res; do res+=(-S "$d"); done
rm -rf "$target/generated-sources/aapt" "$target/merged-assets"
mkdir -p "$target/generated-sources/aapt" "$target/merged-assets"
cp -r "$deps/aar-assets/." "$target/merged-assets/"
[ -d "$main/assets" ] && cp -r "$main/assets/." "$target/merged-assets/"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res[@]}" \
  -A "$target/merged-assets" -I /usr/share/android-framework-res/framework-res.apk \
  --min-sdk-version 24 --target-sdk-version 34 \
  --extra-packages "$(sort -u "$deps/aar-packages.txt" | paste -sd: -)" \
  -J "$target/generated-sources/aapt" -F "$out.tmp" --output-text-symbols "$target"
rm -f "$target/generated-sources/aapt/io/quavomex/app/R.java"
mv "$out.tmp" "$out"

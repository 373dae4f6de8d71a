#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path (target/classes), and
# links the app's, the stand-ins' and the libraries' resources with Debian's aapt into R classes
# and the resource apk that Robolectric reads.
# Usage: link-resources.sh <target dir> <framework-res.apk> [package of a stand-in with resources]...
set -euo pipefail
target=$1 framework=$2
shift 2
classes=$target/classes gen=$target/generated-sources/r
mkdir -p "$target/aar" "$classes" "$gen"
res=() pkgs=("$@")
for f in "$target"/aars/*.aar; do
  d=$target/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$classes"; fi; done
    # aapt 1 rejects the <id name="x"/> form that some libraries use.
    if [ -f "$d/res/values/values.xml" ]; then sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"; fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for s in stubs/res src/main/res; do [ -d "$s" ] && res=(-S "$s" "${res[@]}"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$target/resources.ap_"

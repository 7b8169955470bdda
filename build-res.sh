#!/bin/bash
# Unpacks the .aar dependencies that Maven copied to target/aars, makes R and the resource apk
# with Debian's aapt, and puts the aars' classes where javac and surefire see them.
set -euo pipefail
T=target
mkdir -p "$T/native" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES_ARGS=(-S src/main/res)
PKGS=()
for kind in main test; do
  for aar in "$T/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out"; done
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
      RES_ARGS+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
EXTRA=()
[ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${RES_ARGS[@]}" "${EXTRA[@]}" \
  -J "$T/generated-sources/r" -F "$T/irusb-res.apk"

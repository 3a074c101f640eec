#!/usr/bin/env bash
# Run by Maven before compile. Maven puts no AAR on a class path, so this adds each unpacked AAR's
# classes to target/classes, then links the manifest, src/main/res and every AAR's res/ with
# Debian's aapt into target/resources.ap_ (the resource package Robolectric reads) and writes the
# libraries' R classes. The app's own R is the first commit's R.java, whose ids public.xml keeps.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" target/classes
res=(-S src/main/res)
pkgs=()
for aar in target/aar/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$gen/com/dortarix/app/R.java"

#!/usr/bin/env bash
# Run by Maven before compile. Maven puts no AAR on a class path, so this unpacks each AAR that
# Maven copied to target/aar, adds its classes to target/classes, then links the manifest,
# src/main/res and every AAR's res/ with Debian's aapt into target/resources.ap_ (the resource
# package Robolectric reads) and writes the libraries' R classes. The app's own R is the first
# commit's R.java, whose ids public.xml keeps.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" target/classes
res=(-S src/main/res)
pkgs=()
for file in target/aar/*.aar; do
    aar="${file%.aar}"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
    if [ -d "$aar/res" ]; then
        # Debian's aapt knows no <id> tag (write those as <item type="id">) and no attribute newer
        # than its API 29 framework (android:lStar, API 31: drop it)
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$aar/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/test-classes
for file in target/aar-test/*.aar; do
    unzip -qo -d target/aar-test/x "$file" classes.jar 2>/dev/null && unzip -qo target/aar-test/x/classes.jar -d target/test-classes
    rm -rf target/aar-test/x
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -m -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$gen/com/dortarix/app/R.java"

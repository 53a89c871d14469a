#!/usr/bin/env bash
# Android build steps Maven has no plugin for here (run by exec-maven-plugin at generate-sources):
#  1. unpack each AAR's classes into target/classes (main) or target/test-classes (test only);
#  2. make R for the app and every AAR with resources, and the resources file Robolectric loads,
#     with Debian's aapt against Debian's framework-res.apk;
#  3. tell Robolectric where the manifest and resources are (test_config.properties).
set -euo pipefail
target=$(realpath "$1")
base=$(dirname "$target")
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools"

# 1. classes
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    if [ -f "$target/aar/main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        touch "$dir/.done"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
done

# 2. resources: the app's first (it wins), then each main AAR that has any
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    if [ ! -f "$dir/.fixed" ]; then
        # aapt v1 can't read <id name="x"/> from aapt2-built AARs, nor android: attributes newer
        # than the API 29 framework-res (lStar came in API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
            -e 's# android:lStar="[^"]*"##g' \
            -e '/name="android:lStar"/d' {} +
        touch "$dir/.fixed"
    fi
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    --custom-package com.zalvivel.app --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$gen" -name R.java)

# 3. Robolectric reads these keys from the test class path
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalvivel.app
EOF

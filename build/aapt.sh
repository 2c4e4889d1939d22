#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (and target/aar-test), puts their classes on
# the class path (target/classes, target/test-aar-classes) and makes R for the app and for every
# library package with Debian's aapt. Argument: the framework-res.apk to link against.
set -euo pipefail
framework=$1
out=target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/test-aar-classes" "$out/generated-sources/r"

unpack() { # aar, folder for its classes
    local dir="$out/aar-unpacked/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}

for aar in $(find "$out/aar" -name '*.aar' | sort); do unpack "$aar" "$out/classes"; done
if [ -d "$out/aar-test" ]; then
    for aar in $(find "$out/aar-test" -name '*.aar' | sort); do unpack "$aar" "$out/test-aar-classes"; done
fi

resources=(-S src/main/res -S stubs/res)
packages=()
for dir in "$out"/aar-unpacked/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, and has Debian's aapt make R.java and the packed
# resources (res/, the AARs' res/, the manifest and assets/) that Robolectric reads.
set -euo pipefail
target="$1"
unpacked="$target/aars/unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=""
for scope in main test; do
    dest="$target/classes"
    [ "$scope" = test ] && dest="$target/test-classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$unpacked/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -o -q "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -o -q "$jar" -d "$dest"
        done
        [ "$scope" = main ] || continue
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$package" ] && packages="$packages$package:"
    done
done

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"

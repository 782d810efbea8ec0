#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars/{compile,test}, puts their
# classes on the class path (target/classes, target/test-classes), runs Debian's aapt over the
# app's res/ and every AAR's res/ to generate R and the resources file, and tells Robolectric
# where the manifest and that file are.
set -euo pipefail
base=$(cd "$1" && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$target/aar-unpacked"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for scope in compile test; do
    [ -d "$target/aars/$scope" ] || continue
    case $scope in compile) classes="$target/classes" ;; test) classes="$target/test-classes" ;; esac
    for aar in "$target/aars/$scope"/*.aar; do
        dir="$unpacked/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        [ "$scope" = compile ] || continue
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tw.com.teltenix.info.tideqlink
PROPS

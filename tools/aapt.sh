#!/usr/bin/env bash
# What Android's build would do before javac, with Debian's aapt: R for the app and for each
# support library, the resource apk, the libraries' classes on the class path, and the config that
# points Robolectric at the resources. Arguments: the project folder and its target folder.
set -euo pipefail
base=$1
out=$2
res=()
packages=()
# Each unpacked AAR brings its classes, its resources and its package
for file in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
    case "$file" in
        */aar/main/*) classes="$out/classes" ;;
        *) classes="$out/test-classes" ;;
    esac
    aar="${file%.aar}"
    rm -rf "$aar"
    mkdir -p "$aar" "$classes"
    (cd "$aar" && jar xf "$file")
    if [ -f "$aar/classes.jar" ]; then
        (cd "$classes" && jar xf "$aar/classes.jar")
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

# R and the resource apk
mkdir -p "$out/generated-sources/r"
aapt package -f --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -m -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"

# Robolectric finds the resources through this file on the test class path
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.branezo.droidtimelapsepro
PROPS

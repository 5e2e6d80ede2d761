#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes into
# target/classes, links the app's and the AARs' resources with Debian's aapt into R and
# target/resources.ap_, and compiles the native library stand-in into target/native.
# Usage: build-android.sh JAVA_HOME
set -eu
cd "$(dirname "$0")"
java_home=$1
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not take the short <id name="x"/> form.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -Wall \
    -I "$java_home/include" -I "$java_home/include/linux" \
    -o "$target/native/libnative-lib.so" stubs/native-lib/native-lib.c -lcrypto

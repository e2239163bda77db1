#!/usr/bin/env bash
# Called by the pom at generate-sources: puts the support library's AAR classes on the class path,
# makes R.java and the resources .ap_ with Debian's aapt, writes Robolectric's test_config and
# builds the native sync stand-in (stubs/native).
# Arguments: target directory, framework-res.apk, java.home.
set -euo pipefail
out=$1; framework=$2; jdk=$3; aar=$out/aar
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/native"

res=(-S src/main/res); pkgs=()
for f in "$aar"/main/*.aar; do
    d=$aar/x/$(basename "$f" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes"
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for f in "$aar"/test/*.aar; do
    unzip -qo -p "$f" classes.jar > "$aar/t.jar"
    unzip -qo "$aar/t.jar" -d "$out/test-classes"
done
rm -rf "$out/classes/META-INF" "$out/test-classes/META-INF"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$out/generated-sources/r" --extra-packages "$extra"
aapt package -f --auto-add-overlay -M example/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$framework" -F "$out/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/example/AndroidManifest.xml" "$out/resources.ap_" \
    > "$out/test-classes/com/android/tools/test_config.properties"

if [ -d stubs/native ]; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/*.c \
        -o "$out/native/liblanravo_yojimbo_jni.so" -lpthread
fi

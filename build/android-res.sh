#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt (see pom.xml, generate-sources).
# Usage: build/android-res.sh <target dir> <framework-res.apk>
set -euo pipefail
root=$(pwd); t=$1; framework=$2
cd "$t/aar"
for a in main/*.aar test/*.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
for s in main test; do
  out=$t/classes; [ $s = test ] && out=$t/test-classes
  mkdir -p "$out"
  for j in $s/*/classes.jar $s/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$out"; done
done
# androidx res would redefine the support library's attrs, so only these AARs give res
res=()
for d in main/com.android.support.* main/android.arch.* main/pub.devrel.*; do
  [ -d "$d/res" ] && res+=(-S "$t/aar/$d/res")
done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */*/AndroidManifest.xml | sort -u | paste -sd:)
cd "$root"
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$pkgs" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.syvovio.smartcard\n' \
  "$root/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"

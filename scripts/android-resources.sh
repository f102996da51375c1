#!/usr/bin/env bash
# Prepares what Gradle's Android plugin would: unpacks the AARs that Maven copied to target/aar-files,
# puts their classes where the compiler and the tests see them, rewrites the resource forms that
# Debian's aapt 1 rejects, runs aapt once over the app's, Capacitor's and every library's res
# (R.java for each package in one id space, and the resource apk for Robolectric), with the app's
# assets merged with Capacitor's.
set -euo pipefail
root=$1
target=$root/target
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r" "$target/merged-assets"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/merged-assets"

res_dirs=(-S "$root/src/main/res" -S "$capacitor/res")
packages=(com.getcapacitor.android)
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  unzip -qo "$aar" -d "$dir"
  # androidx.test's AARs are pulled by Robolectric: their classes belong to the tests only.
  classes=$target/classes
  case $name in monitor-*|espresso-idling-resource-*) classes=$target/test-classes ;; esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$classes"
  fi
  [ "$classes" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/> in values files.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

cp -r "$capacitor/assets/." "$root/src/main/assets/." "$target/merged-assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" "${res_dirs[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -A "$target/merged-assets"

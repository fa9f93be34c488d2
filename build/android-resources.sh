#!/usr/bin/env bash
# Does for Maven what Android's Gradle plug-in would: unpacks the AAR dependencies onto the class
# path, compiles the app's, Capacitor's and the AARs' resources with Debian's aapt, generates the
# library R classes and points Robolectric at the result.
# Usage (run by Maven in generate-sources): build/android-resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
capacitor=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar/x" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$target/generated-sources/r"
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"

res=(-S src/main/res -S "$capacitor/res")
packages=""
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
    dir=$target/aar/x/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt 1 takes ids only as items.
      find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$target/assets/"; fi
    if [ -s "$dir/R.txt" ]; then
      packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  done
done

# The app's own R.java is hand-written; res/values/public.xml pins its ids, so aapt's R for the
# app package goes to Capacitor's package instead of clashing with it.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" \
  -I "$framework" --custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_custom_package=com.evnetra.robeex.drone
EOF

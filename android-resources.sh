#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar (classes into target/classes) and links the
# resources of the app, of Capacitor, of LocalNotifications and of the AARs with Debian's aapt2
# into target/resources.apk, which Robolectric loads through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
NOTIFICATIONS=node_modules/@capacitor/local-notifications/android/src/main
rm -rf "$T/aar-x" "$T/res" "$T/gen"
mkdir -p "$T/aar-x" "$T/res" "$T/gen" "$T/classes/com/android/tools"
packages=com.getcapacitor.android:com.capacitorjs.plugins.localnotifications
links=()
for aar in "$T"/aar/*.aar; do
  dir=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    aapt2 compile --dir "$dir/res" -o "$T/res/$(basename "$dir").zip"
    links+=(-R "$T/res/$(basename "$dir").zip")
  fi
done
aapt2 compile --dir "$CAP/res" -o "$T/res/capacitor.zip"
aapt2 compile --dir "$NOTIFICATIONS/res" -o "$T/res/local-notifications.zip"
aapt2 compile --dir src/main/res -o "$T/res/app.zip"
aapt2 link -o "$T/resources.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java "$T/gen" --custom-package com.dortatec.httpdns \
  --extra-packages "$packages" --auto-add-overlay -A src/main/assets -A "$CAP/assets" \
  "${links[@]}" -R "$T/res/capacitor.zip" -R "$T/res/local-notifications.zip" -R "$T/res/app.zip"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.dortatec.httpdns
PROPS

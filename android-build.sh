#!/usr/bin/env bash
# Run by the pom: fetches Capacitor's Android library (npm), unpacks the AARs onto the class path,
# compiles all resources with Debian's aapt and points Robolectric at them.
set -euo pipefail
t=target; res=()
if [ ! -d $t/cap/package ]; then
  mkdir -p $t/cap && (cd $t/cap && npm pack -q @capacitor/android@6.2.1 >/dev/null && tar xzf capacitor-android-6.2.1.tgz)
fi
rm -rf $t/aar && mkdir -p $t/aar $t/classes/com/android/tools $t/generated-sources/r
for f in $t/aar-files/*.aar; do
  d=$t/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  v=$d/res/values/values.xml
  [ -f "$v" ] && sed -i -E 's#<id name="([^"]+)"/>#<item name="\1" type="id"/>#; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$v"
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
cap=$t/cap/package/capacitor/src/main
pk=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.car.app:androidx.coordinatorlayout:androidx.core
pk=$pk:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.media:androidx.savedstate:androidx.startup:com.getcapacitor.android
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -S $cap/res -A $cap/assets --extra-packages $pk -J $t/generated-sources/r -F $t/resources.ap_
rm $t/generated-sources/r/com/obnetor/gpx/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.obnetor.gpx\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties

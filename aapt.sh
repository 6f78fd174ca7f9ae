#!/bin/bash
# Run by Maven before compiling: does what Android's Gradle plugin would. It puts each AAR's classes on the
# class path, compiles the app's, Capacitor's and the AARs' resources with aapt into target/app.apk with
# their R classes, and tells Robolectric where the manifest and that apk are.
set -e
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
res=(-S src/main/res -S $cap/res)
pkgs=
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -q -o $aar classes.jar 'res/*' AndroidManifest.xml -d $d || true
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -x 'META-INF/*' -d $t/classes
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] || continue
  res+=(-S $d/res)
  [ -f $d/res/values/values.xml ] && sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
    -e 's#name="android:lStar"#format="float" name="android_lStar"#' $d/res/values/values.xml
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.apk \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $t/app.apk \
  > $t/test-classes/com/android/tools/test_config.properties

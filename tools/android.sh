#!/usr/bin/env bash
# Android part of the build, run by Maven at generate-sources (pom.xml): puts the AARs' classes
# on the class paths, makes R for the app and its libraries with Debian's aapt, copies the sources
# that kotlinc builds (all but the files kept out of the build, README), builds the stand-in for
# the native ncnn library and writes Robolectric's test config.
set -euo pipefail
java_home=$1
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/aar-res" "$t/kt-src" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-res" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

res_args=() packages=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for f in "$t/aars/$scope"/*.aar; do
    n=$(basename "$f" .aar) d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$t/aar-res/$n"
      # API 29's framework-res lacks lStar, and aapt wants ids as items
      find "$t/aar-res/$n" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
      case $n in material3-*) rm -rf "$t/aar-res/$n"/values-v31 "$t/aar-res/$n"/values-v34 ;; esac
      res_args+=(-S "$t/aar-res/$n")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -J "$t/generated-sources/r" --custom-package com.calrivik.speech \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.calrivik.speech
PROPS

cp -r src/main/java "$t/kt-src"
(cd "$t/kt-src" && rm -f androidx/lifecycle/WeakReference.kt androidx/datastore/core/TraceContinuation.kt \
  com/calrivik/library/downloadservice/*Continuation.kt com/calrivik/library/ui/*Composable.java \
  com/calrivik/speech/{TtsTestSectionBody,TestSectionBody,TestSectionRecompose,VoiceCardBody}.kt)

[ -f stubs/ncnn/ncnn_android.c ] && gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  stubs/ncnn/ncnn_android.c -o "$t/native/libncnn_android.so"
if [ -f src/test/python/make_whisper_models.py ]; then
  /usr/bin/python3 src/test/python/make_whisper_models.py "$t/whisper-test-models"
fi

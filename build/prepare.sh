#!/usr/bin/env bash
# Run by Maven in generate-sources: the steps of an Android build that Maven lacks.
#  1. the sources to compile: src/main/java less the files listed in build/left-out.txt;
#  2. the classes of each AAR, in one folder for the compiler and for Surefire;
#  3. aapt: R.java and the resource APK, and the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/main-src" "$T/aar-classes" "$T/generated-sources/r" "$T/robolectric"
mkdir -p "$T/main-src" "$T/aar-classes" "$T/generated-sources/r" "$T/robolectric/com/android/tools"

cp -r src/main/java/. "$T/main-src/"
grep -v '^\s*\(#\|$\)' build/left-out.txt | while read -r f; do rm -f "$T/main-src/$f"; done

for aar in "$T"/aars/*.aar; do
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
    unzip -qo "$aar" classes.jar -d "$T/aar-tmp" && unzip -qo "$T/aar-tmp/classes.jar" -d "$T/aar-classes"
  fi
done
rm -rf "$T/aar-tmp"

aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/robolectric/resources.ap_"
cat > "$T/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/robolectric/resources.ap_
android_custom_package=com.dorrilin.emby
PROPS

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

# The AARs' resources join the app's (as an Android build merges them), and each AAR package gets its
# R class. Debian's aapt 1 needs two rewrites of them: <id name=".."/> as <item type="id" .../>, and
# no android:lStar (an attribute newer than its framework).
rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"
res_args=(-S src/main/res); pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar-res/$(basename "$aar" .aar)"
  unzip -qo "$aar" AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2)
  if unzip -l "$aar" R.txt >/dev/null 2>&1 && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
done
find "$T/aar-res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
find "$T/aar-res" -name '*.xml' -exec sed -i -E '/<item name="android:lStar"/d; /<attr name="android:lStar"/d; s# android:lStar="[^"]*"##g' {} +
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.dorrilin.emby | paste -sd: -)

# Tests compose screens in androidx.activity.ComponentActivity, which ui-test-manifest adds to the
# merged manifest of a test build.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/robolectric/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$T/generated-sources/r" \
  -M "$T/robolectric/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/robolectric/resources.ap_"
cat > "$T/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/robolectric/AndroidManifest.xml
android_resource_apk=$PWD/$T/robolectric/resources.ap_
android_custom_package=com.dorrilin.emby
PROPS

#!/usr/bin/env bash
# Android resource step of pom.xml (generate-sources), as Android Gradle would do it:
#  1. unpacks each AAR of target/aar/{compile,test}; its classes.jar and libs/*.jar go to
#     target/classes (app) or target/test-classes (test only), since Maven puts no AAR on a class path;
#  2. runs Debian's aapt on src/main/res plus every AAR's res/ (filtered, see filter_res) and the merged
#     assets: target/jukebox.apk and the R classes of the AAR packages (target/generated-sources/r);
#     the app keeps its own hand-written R.java, so the generated one is deleted;
#  3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Usage: android-res.sh <basedir> <target dir>
set -euo pipefail
base=$1 t=$2
aar=$t/aar work=$t/android gen=$t/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

# Debian's aapt is aapt1 with framework-res of API 29; AAR resources are made by aapt2 for newer APIs:
filter_res() {
  # aapt1 knows no <id> tag in values: the same id as <item type="id">
  find "$1" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  # android:lStar (API 31) is unknown to framework-res 29: androidx.core's ColorStateListItem styleable gets a
  # local attr named android_lStar instead, so R.styleable.ColorStateListItem_android_lStar (used by
  # ColorStateListInflaterCompat) still exists; an android:lStar in a color state list is then ignored
  find "$1" -path '*/values*/*.xml' -exec sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
}

unpack() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

rm -rf "$work" "$gen"
mkdir -p "$work/res" "$work/assets" "$gen"

# 1. AARs
for scope in compile test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for a in "$aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d=$work/aar/$(basename "$a" .aar)
    unpack "$a" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unpack "$j" "$out"; fi; done
  done
done

# 2. aapt
manifest=$work/AndroidManifest.xml
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
# ui-test-manifest's activity (for createComposeRule), as Android Gradle merges it into the test manifest
activity='<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>'
if grep -q 'androidx.activity.ComponentActivity' "$base/src/main/AndroidManifest.xml"; then activity=; fi
sed "s#</application>#    $activity\n    </application>#" "$base/src/main/AndroidManifest.xml" > "$manifest"
res=(-S "$base/src/main/res")
pkgs=()
for d in "$work"/aar/*; do
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$work/assets/"; fi
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$work/res/$(basename "$d")"
    filter_res "$work/res/$(basename "$d")"
    res+=(-S "$work/res/$(basename "$d")")
  fi
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$work/assets/"; fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$manifest" "${res[@]}" -A "$work/assets" -I "$framework" \
  --extra-packages "$extra" -J "$gen" -F "$t/jukebox.apk"
rm -f "$gen/${pkg//.//}/R.java"

# 3. Robolectric reads this as it reads Android Gradle's (includeAndroidResources)
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$manifest
android_merged_resources=$base/src/main/res
android_merged_assets=$work/assets
android_resource_apk=$t/jukebox.apk
android_custom_package=$pkg
END

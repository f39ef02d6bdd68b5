#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to
# <target>/aar, puts their classes into <target>/classes (so they are on the compile and test
# class path), links the app's resources with theirs through Debian's aapt (R sources and the
# resource apk) and tells Robolectric where the apk, manifest and assets are.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
cd "$T"
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes generated-sources/r test-classes/com/android/tools
res=()
pkgs=()
while IFS= read -r a; do
  d=aar-x/${a#aar/}
  d=${d%.aar}
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  # an umbrella AAR's classes.jar may hold no class (unzip: 11, nothing matched)
  if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d classes -x 'META-INF/*' || [ $? -eq 11 ]; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done < <(find aar -name '*.aar' | sort)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" -A "$B/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.Cyrinix.Musics.Songs
PROPS

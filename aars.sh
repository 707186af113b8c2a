#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml). Maven cannot put an AAR on a class path, so this
# unpacks the support library's AARs: their classes go into target/classes, their res into aapt,
# which makes R for the app and each library package and the resource APK Robolectric reads.
# The test-only AARs that Robolectric brings go into target/test-aars.
# Arguments: the main AARs and the test AARs, each a colon-separated list of paths.
set -euo pipefail
out=target/aars
rm -rf "$out" target/test-aars
mkdir -p "$out" target/classes target/test-aars target/generated-sources/r
res=()
packages=()
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
  dir=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
IFS=: read -ra aars <<< "${2:-}"
for aar in "${aars[@]}"; do
  unzip -p "$aar" classes.jar > "$out/test-classes.jar"
  unzip -qo "$out/test-classes.jar" -d target/test-aars
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_

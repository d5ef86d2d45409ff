#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar (classes to the class path,
# res/ to aapt) and runs aapt once to make R.java and the resource apk that Robolectric reads.
# Usage: bash tools/aapt.sh TARGET_DIR
set -euo pipefail
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x
rm -rf "$X" "$T/generated-sources/r" "$T/variants" "$T/assets"
mkdir -p "$X" "$T/assets" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r"
res_args=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  # the libraries' assets (fonts and the like) beside the app's own
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'; done
  # androidx.core repeats support-compat's attributes: its classes are enough
  if [[ $(basename "$aar") != androidx.* ]] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  d=$X/test-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/test-aar-classes" -x 'META-INF/*'
done
cp -r src/main/assets/. "$T/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A "$T/assets" -I "$FW" -F "$T/resources.ap_"
# Variants (src/variants/PACKAGE.properties): the same resources (same ids as R), R and code under
# another package name, with their own launcher (tools/VariantManifest.java); target/variants/PACKAGE/ holds the manifest and resource apk that
# a test run with @Config(packageName = PACKAGE) reads (VariantTestRunner).
for v in src/variants/*.properties; do
  [ -f "$v" ] || continue
  pkg=$(basename "$v" .properties)
  mkdir -p "$T/variants/$pkg"
  java tools/VariantManifest.java src/main/AndroidManifest.xml "$v" "$T/variants/$pkg/AndroidManifest.xml"
  aapt package -f --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -M "$T/variants/$pkg/AndroidManifest.xml" "${res_args[@]}" \
    -A "$T/assets" -I "$FW" -F "$T/variants/$pkg/resources.ap_"
done

#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to $OUT/aars, merges their
# classes.jar (+ libs/*.jar) into $OUT/aar-classes, and runs aapt over the app's res
# plus every AAR's res and assets (merged in $OUT/merged-assets): writes $OUT/resources.ap_ and
# R.java (app + every AAR package).
# usage: android-res.sh <basedir> <build dir>
set -euo pipefail
BASE=$1; OUT=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
EX=$OUT/aar-exploded; CLS=$OUT/aar-classes; GEN=$OUT/generated-sources/r
AS=$OUT/merged-assets
rm -rf "$EX" "$CLS" "$GEN" "$AS"; mkdir -p "$EX" "$CLS" "$GEN" "$AS"
res=(); pkgs=()
[ -d "$BASE/src/main/res" ] && res+=(-S "$BASE/src/main/res")
for aar in "$OUT"/aars/*.aar; do
  [ -f "$aar" ] || continue
  d=$EX/$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$CLS"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$AS/"; fi
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$p" ] && pkgs+=("$p")
done
rm -rf "$CLS/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res[@]}" -I "$FW" \
  -A "$AS" -J "$GEN" -F "$OUT/resources.ap_" ${extra:+--extra-packages "$extra"}
# the printer vendors' AIDL interfaces (stand-ins in stubs/aidl) -> Java
AIDL=$OUT/generated-sources/aidl; rm -rf "$AIDL"; mkdir -p "$AIDL"
find "$BASE/stubs/aidl" -name '*.aidl' ! -name 'Bitmap.aidl' ! -name 'Bundle.aidl' -print0 | while IFS= read -r -d '' f; do
  aidl -I"$BASE/stubs/aidl" -o"$AIDL" "$f"
done

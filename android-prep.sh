#!/usr/bin/env bash
# Android resource/AAR step of the build (run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied main-scope AARs to target/aar, test-scope AARs to target/aar-test).
#  1. unpacks every AAR to target/aar*/<name>/ and extracts its classes.jar + libs/*.jar into
#     target/classes (main) or target/test-classes (test): Maven itself never puts an AAR on a class path;
#  2. aapt-compiles src/main/res, src/main/assets and every AAR's res against Debian's framework-res.apk into
#     target/resources.ap_ (Robolectric's binary resources) and writes R.java for the app package
#     and for every AAR package that has resources into target/generated-sources/r.
# Needs: aapt and android-framework-res (Debian packages), unzip (else falls back to the JDK's jar).
set -euo pipefail
T=${1:?usage: android-prep.sh <project.build.directory>}
BASE=$(cd "$(dirname "$0")" && pwd)
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if command -v unzip >/dev/null; then
  x() { unzip -qo "$1" -d "$2"; }
else # one JVM per archive: slower, but always there
  x() { mkdir -p "$2" && (cd "$2" && jar xf "$1"); }
fi

unpack() { # <dir with *.aar> <class output dir>
  local aar jar
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    x "$aar" "${aar%.aar}"
    for jar in "${aar%.aar}"/classes.jar "${aar%.aar}"/libs/*.jar; do
      if [ -e "$jar" ]; then x "$jar" "$2"; fi
    done
  done
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

res=() pkgs=()
for manifest in "$T"/aar/*/AndroidManifest.xml; do
  dir=$(dirname "$manifest")
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue # no resources -> its code uses no R class
  res+=(-S "$dir/res")
  pkgs+=("$(grep -m1 -o 'package="[^"]*"' "$manifest" | cut -d'"' -f2)")
done

gen=$T/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK_RES" -J "$gen" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

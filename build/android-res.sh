#!/usr/bin/env bash
# Puts every AAR's classes on the class path and makes R (app and library packages) with Debian's aapt.
# Usage: bash build/android-res.sh <build dir>
set -e
B=$1
X=$B/aars/exploded
mkdir -p "$X" "$B/classes" "$B/test-classes" "$B/generated-sources/aapt" "$B/android"
res_dirs=()
packages=()
for scope in main test; do
  [ "$scope" = main ] && out=$B/classes || out=$B/test-classes
  for aar in "$B/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$X/$name
    if [ ! -e "$dir/.done-$scope" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
      done
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
          s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
          s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float|reference"\/>/g;
          s/<attr format="[^"]*" name="(android:[^"]*)"\s*\/>/<attr name="$1"\/>/g;
          s/<attr name="(android:[^"]*)" format="[^"]*"\s*\/>/<attr name="$1"\/>/g;' {} +
      fi
      touch "$dir/.done-$scope"
    fi
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      res_dirs+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$B/generated-sources/aapt" -F "$B/android/resources.ap_"

#!/usr/bin/env bash
# Unpacks every AAR of a folder so Maven and aapt can use it: aar.sh <aar dir> <unpacked dir> <classes dir>.
# Each AAR goes to <unpacked dir>/<name>/; its classes.jar and libs/*.jar are unzipped into <classes dir>.
# Its res/ gets the few rewrites that aapt v1 needs to link it (newer attrs and id forms).
set -euo pipefail
src=$1 out=$2 classes=$3
mkdir -p "$out" "$classes"
for aar in "$src"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  [ -e "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
  fi
  touch "$dir/.done"
done

#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs through Debian's aapt v1:
# aapt.sh <manifest> <app res> <unpacked AARs> <R source dir> <resources .ap_>.
# Writes R.java for com.fensatia and for every library package that has resources (comments
# stripped, they make it tens of megabytes), and the linked resources that Robolectric loads.
set -euo pipefail
manifest=$1 res=$2 unpacked=$3 gen=$4 ap=$5
args=() pkgs=()
for dir in "$unpacked"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$ap")"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$res" "${args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$ap"
find "$gen" -name R.java -exec sed -i -e '/^ *\/\*\*/,/\*\//d' -e '/^ *\/\/ /d' {} +

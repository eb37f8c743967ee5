#!/usr/bin/env bash
# R.java and the resource apk: the app's res/ over the unpacked AARs' res/ (build/android-libs).
# usage: aapt.sh <src/main> <android-libs target> <R source dir> <resource apk>
set -euo pipefail
main=$1 libs=$2 gen=$3 apk=$4
args=()
while read -r dir; do args+=(-S "$dir"); done < "$libs/res-dirs.txt"
packages=$(paste -sd: "$libs/packages.txt")
mkdir -p "$gen" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$main/res" "${args[@]}" --extra-packages "$packages" -J "$gen" -F "$apk"

#!/usr/bin/env bash
# Unpacks each AAR copied to <target>/aars: its classes (classes.jar, libs/*.jar) into
# <target>/classes, its res/ kept in place with the few forms aapt v1 can't read rewritten.
# With a second argument "strip-kotlin-module" the libraries' META-INF/*.kotlin_module are left out
# (those of Kotlin 1.9+ crash the project's Kotlin 1.7). Writes <target>/res-dirs.txt and <target>/packages.txt for the app's aapt run.
set -euo pipefail
target=$1
strip=()
[ "${2:-}" = strip-kotlin-module ] && strip=('META-INF/*.kotlin_module')
cd "$target/aars"
: > "$target/res-dirs.txt"; : > "$target/packages.txt"
mkdir -p "$target/classes"
for aar in *.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' "${strip[@]}" -d "$target/classes" > /dev/null
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+name="(android:[^"]*)"#<attr name="\1"#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    echo "$target/aars/$dir/res" >> "$target/res-dirs.txt"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/packages.txt"
  fi
done

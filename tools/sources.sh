#!/usr/bin/env bash
# Links every source file under src/main/java into <build dir>/main-sources, the folder that kotlinc
# and javac compile, leaving out the files listed in build-exclude.txt (one path a line, relative to
# src/main/java/com/lanlavel; '#' starts a comment). The README says why each listed file is out.
# usage: tools/sources.sh <project dir> <build dir>
set -euo pipefail
base=$1 out=$2/main-sources
rm -rf "$out"; mkdir -p "$out"
cd "$base/src/main/java"
declare -A skip=()
while read -r line; do
  line=${line%%#*}; line=${line//[[:space:]]/}
  [ -n "$line" ] && skip[$line]=1
done < "$base/build-exclude.txt"
find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | while read -r f; do
  [ -n "${skip[${f#com/lanlavel/}]:-}" ] && continue
  mkdir -p "$out/$(dirname "$f")"
  ln -s "$PWD/$f" "$out/$f"
done

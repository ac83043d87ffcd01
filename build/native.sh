#!/usr/bin/env bash
# Builds the stand-ins of the device's native libraries (stubs/native/<name>.c) as lib<name>.so for
# this machine, with the JDK's JNI headers. Usage: native.sh <output folder>
set -euo pipefail
src=$(cd "$(dirname "$0")/../stubs/native" && pwd)
out=$1
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
for c in "$src"/*.c; do
    gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$jdk/include" -I"$jdk/include/linux" \
        -o "$out/lib$(basename "$c" .c).so" "$c"
done

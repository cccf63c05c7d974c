#!/usr/bin/env bash
# STAND-IN build for the native library sks-layer: compiles the JNI shim sks_layer.c with gcc
# against the headers of the JDK given as $1 into $2/sks-layer.dylib, and writes
# $2/libraries.properties naming it with its SHA-256 hash (Base64), from which
# Mounter.downloadLibraries copies and checks it.
set -e
jdk="$1"
out="$2"
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/$(uname -s | tr 'A-Z' 'a-z')" \
    -o "$out/sks-layer.dylib" "$(dirname "$0")/sks_layer.c"
hash=$(printf '%b' "$(sha256sum "$out/sks-layer.dylib" | cut -c1-64 | sed 's/../\\x&/g')" | base64 -w0)
echo "lib_0=sks-layer.dylib?SHA-256=$hash" > "$out/libraries.properties"

#!/bin/sh
# Builds the stand-in of the native Antelope (ATIRE) library (antelope.c) as libantelope.so,
# the file System.loadLibrary("antelope") looks for. Usage: build.sh <output directory>
set -e
OUT=${1:?usage: build.sh <output directory>}
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$OUT/libantelope.so" "$(dirname "$0")/antelope.c" -lm

#!/usr/bin/env bash
# Construye el sustituto de la librería nativa IdeasCrypt (libIdeasCrypt.so) en el directorio dado.
set -euo pipefail
DIR=${1:-target/native}
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$DIR"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
  "$(dirname "$0")/IdeasCrypt.c" -lcrypto -o "$DIR/libIdeasCrypt.so"

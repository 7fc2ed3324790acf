#!/bin/sh
# Builds the native stand-ins (secure_portal, secure_tunnel, secure_vspace) with gcc into
# <project>/target/native/lib<name>.so, against JAVA_HOME's JNI headers (JAVA_HOME is taken from
# javac on the PATH when unset). Use: stubs/native/build.sh   (then -Djava.library.path=target/native)
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
out="$root/target/native"
mkdir -p "$out"
for lib in secure_portal secure_tunnel secure_vspace; do
    gcc -shared -fPIC -O2 -Wall -Wextra -Wno-unused-parameter \
        -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$out/lib$lib.so" "$here/$lib.c" -lpthread
done
echo "built: $(ls "$out")"

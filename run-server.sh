#!/usr/bin/env bash
# Starts the headless command server: Equinox with this plug-in, the stand-ins of stubs/ and the
# platform bundles that "mvn package" copied to target/bundles.
#
# usage: ./run-server.sh [-Dname=value ...] [-data <workspace>] [Equinox argument ...]
#   -D arguments go to the JVM, for example -DIPC.keepalive.timeout=60; all other arguments go to
#   Equinox, for example -pluginCustomization <file>. The workspace defaults to target/workspace.
#   -Dosgi.bundles=reference:file:<plug-in>,... adds plug-ins, such as ones contributing commands.
set -e
here=$(cd "$(dirname "$0")" && pwd)
bundles=$here/target/bundles
jar=$here/target/com.belretec.shell.core-1.0.0.jar
if [ ! -f "$jar" ]; then
    echo "$jar is missing: build it first (see README.md)" >&2
    exit 2
fi

jvm=()
extra=
equinox=()
data=$here/target/workspace
while [ $# -gt 0 ]; do
    case $1 in
        -Dosgi.bundles=*) extra=$extra,${1#-Dosgi.bundles=} ;;
        -D*) jvm+=("$1") ;;
        -data) data=$2; shift ;;
        *) equinox+=("$1") ;;
    esac
    shift
done

case $data in
    /*) ;;
    *) data=$PWD/$data ;;
esac

# Every bundle but the framework and its launcher; the ones that must run from the start are
# started, among them core.resources, which opens the workspace.
list=reference:file:$jar
for b in "$bundles"/*.jar; do
    case $(basename "$b") in
        org.eclipse.osgi-*|org.eclipse.equinox.launcher-*|osgi.annotation-*) ;;
        org.eclipse.equinox.common-*|org.apache.felix.scr-*) list=$list,reference:file:$b@2:start ;;
        org.eclipse.core.runtime-*|org.eclipse.core.resources-*) list=$list,reference:file:$b@start ;;
        *) list=$list,reference:file:$b ;;
    esac
done

list=$list$extra
framework=$(echo "$bundles"/org.eclipse.osgi-*.jar)
exec java "${jvm[@]}" -Dosgi.framework="file:$framework" -Dosgi.bundles="$list" \
    -jar "$bundles"/org.eclipse.equinox.launcher-*.jar \
    -configuration "$data/.metadata/.configuration" -clean -data "$data" \
    -application com.belretec.shell.core.headless "${equinox[@]}"

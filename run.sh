#!/usr/bin/env bash
# Runs a main class of the project from the project's root:
#   ./run.sh <main class> [args...]
# Build first with: mvn -B verify (or mvn -B -DskipTests package)
set -e
cd "$(dirname "$0")"
[ -f target/classpath.txt ] || { echo "Build first: mvn -B -DskipTests package" >&2; exit 1; }
# The code opens lib/... relative to its working directory: lib/ is stubs/lib.
[ -e lib ] || [ -L lib ] || ln -s stubs/lib lib
main="$1"; shift
exec java ${JAVA_OPTS} -cp "target/classes:$(cat target/classpath.txt)" \
  -Djava.library.path=target/native "$main" "$@"

#!/usr/bin/env bash
# Compiles the whole tree (src/main/java, stubs/ and the generated R) on the build's class path,
# parts out of the build included, and prints the count of errors per folder and in all.
set -u
cd "$(dirname "$0")/.." || exit 2
mvn -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 2
rm -rf target/whole-tree && mkdir -p target/whole-tree
find src/main/java target/generated-sources/r $(ls -d stubs 2>/dev/null) -name '*.java' > target/whole-tree.txt
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d target/whole-tree \
    -cp "target/classes:$(cat target/classpath.txt)" @target/whole-tree.txt 2> target/whole-tree.log
grep -E '^[^ ]+\.java:[0-9]+: error:' target/whole-tree.log | sed -E 's#^src/main/java/##; s#/[^/]+\.java:.*##' \
    | sort | uniq -c | sort -k2
echo "errors in all: $(grep -cE '^[^ ]+\.java:[0-9]+: error:' target/whole-tree.log)"

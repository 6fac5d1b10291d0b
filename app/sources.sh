# Stages src/main/java for the compilers, less the first-commit files that left-out.txt names (they do not compile yet)
set -e
rm -rf target/main-src; mkdir -p target; cp -r ../src/main/java target/main-src
grep -v '^#' left-out.txt | grep . | (cd target/main-src && xargs -r rm)

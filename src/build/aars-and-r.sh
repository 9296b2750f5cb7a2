#!/usr/bin/env bash
# Run by Maven in target/: unpacks each AAR of target/aar, puts its classes into target/classes,
# and makes R and target/app.ap_ with aapt from src/main/res and the AARs' res/.
# $1: the framework-res.apk that aapt compiles against.
set -e
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes generated-sources/r
res=()
packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d classes; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$1" \
  -S ../src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/r -F app.ap_

#!/bin/bash
# Links the app's resources with those the AARs bring (unpacked by libs/unpack.sh) using Debian's
# aapt, and writes the R classes of the libraries. The committed R.java stays the app's R.
set -e
res=() packages=()
for dir in ../libs/main/target/aar-res/*; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && [ "$package" != ru.ixvono.distill ] && packages+=("$package")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ -A ../src/main/assets \
  -S ../src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f target/generated-sources/r/ru/ixvono/distill/R.java

#!/bin/bash
# Unpacks the AARs that copy-dependencies put in target/aar: their classes.jar and libs/*.jar into
# target/classes (so the reactor hands them on as this module's classes), their res/ and manifest
# into target/aar-res/<name>, fixed for Debian's aapt 1.
set -e
cd target
mkdir -p classes aar-res tmp
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "tmp/$name" "aar-res/$name"
  unzip -qo "$aar" classes.jar 'libs/*.jar' -d "tmp/$name" || [ $? = 11 ]
  for jar in "tmp/$name"/classes.jar "tmp/$name"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' || [ $? = 11 ]; }
  done
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "aar-res/$name" || [ $? = 11 ]
  if [ -d "aar-res/$name/res" ]; then
    find "aar-res/$name/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "aar-res/$name/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' \
      -e '/<(attr|item) name="android:lStar"/d' {} +
  fi
done

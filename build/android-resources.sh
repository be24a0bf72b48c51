#!/usr/bin/env bash
# Stands in for Android's Gradle build under Maven: unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class path, links the app's resources with
# theirs using Debian's aapt, and tells Robolectric where the result is.
set -euo pipefail
t=target
gen=$t/generated-sources/r
rm -rf $t/aar-unpacked "$gen"
mkdir -p $t/aar-unpacked "$gen" $t/classes $t/test-classes/com/android/tools
res=()
packages=()
for aar in $t/aar/*.aar; do
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 predates <id name=".."/> and android:lStar; rewrite both in the unpacked copies.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 30 --target-sdk-version 34 \
  -F $t/resources.ap_ -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own src/main/java/invalid/lena/rsend/R.java; res/values/public.xml holds its ids.
rm "$gen/invalid/lena/rsend/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=invalid.lena.rsend\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

#!/bin/bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this
# unpacks each AAR's classes.jar into target/classes, rewrites the <id name> tags that aapt 1
# rejects, and runs Debian's aapt over the app's and the AARs' resources to make R for every
# package and the resources APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() packages=()
for file in $T/aar-files/*.aar; do
  aar=$T/aars/$(basename "$file" .aar)
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
done
# ViewPagerIndicator is served only as an apklib: its res and package join the AARs' below (its
# bundled support-library jar is left out), and the two classes the app uses are compiled from its
# sources with the support-library imports moved to androidx.
for file in $T/aar-files/*.apklib; do
  [ -f "$file" ] || continue
  lib=$T/aars/$(basename "$file" .apklib)
  [ -d "$lib" ] || unzip -qo "$file" -d "$lib" -x 'libs/*'
  mkdir -p $T/generated-sources/vpi/com/viewpagerindicator
  for f in CirclePageIndicator PageIndicator; do
    sed -e 's/android\.support\.v4\.view\.\(ViewPager\|PagerAdapter\)/androidx.viewpager.widget.\1/g' \
        -e 's/android\.support\.v4\.view\./androidx.core.view./g' \
        "$lib/src/com/viewpagerindicator/$f.java" > $T/generated-sources/vpi/com/viewpagerindicator/$f.java
  done
done
for aar in $T/aars/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qqo "$aar/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    find "$aar/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$aar/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=gr.quaribex.app.utaxi
PROPS

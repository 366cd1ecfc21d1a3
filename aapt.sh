#!/bin/bash
# Lancé par Maven (generate-sources) : déballe les AAR et fait R.java et l'apk de ressources avec aapt
set -e
T=target
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools
for a in $T/aar/test/*.aar; do
  unzip -qo "$a" classes.jar -d $T/aar/tmp && unzip -qo $T/aar/tmp/classes.jar -d $T/test-classes
done
RES=(); PKG=()
for a in $T/aar/main/*.aar; do
  d=$T/aar/x/$(basename "$a" .aar); rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 ne lit pas <id name="..."/>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    RES+=(-S "$d/res")
    PKG+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  --extra-packages "$(IFS=:; echo "${PKG[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# Robolectric trouve le manifest et les ressources par ce fichier
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=pro.selsatra.application\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

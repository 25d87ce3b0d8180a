#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, res for aapt) and compiles the
# resources with aapt into R.java (the app's package, com.talvitia.sushipass, the survey screen's
# com.brinorel.tagjsandroidsdk and each AAR's) and an APK that Robolectric reads.
set -euo pipefail
t=target; fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/generated-sources/r; mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=(com.talvitia.sushipass com.brinorel.tagjsandroidsdk)
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); pkgs+=("$p")
done
for a in $t/aar-test/*.aar; do unzip -p "$a" classes.jar > $t/x.jar && unzip -qo $t/x.jar -d $t/test-classes -x 'META-INF/*' 2>/dev/null; done
extra=$(IFS=:; echo "${pkgs[*]}"); assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  "${assets[@]}" --extra-packages "$extra" -I $fw -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
P

#!/usr/bin/env bash
# Arma los recursos con aapt (Debian): las clases de cada AAR van a target/classes, las R de las
# librerías a target/generated-sources/r y el apk de recursos a target/res.apk, para Robolectric.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
paquetes=com.getcapacitor.android
res=(-S src/main/res)
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  paquetes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    # aapt1 no acepta <id name="…"/> en values.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
# framework-res.apk es API 29; core pide android:lStar (API 31): un apk mínimo lo declara.
mkdir -p $t/lstar/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -S $cap/res -A $cap/assets \
  -J $t/generated-sources/r -F $t/res.apk --extra-packages "$paquetes" 2> >(grep -v ResourceType >&2)
# La R de la app es src/main/java/com/elberio/app/R.java, con los números que fija public.xml.
rm $t/generated-sources/r/com/elberio/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$cap/assets
android_resource_apk=$PWD/$t/res.apk
android_custom_package=com.elberio.app
FIN

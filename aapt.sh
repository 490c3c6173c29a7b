#!/bin/sh
# Unpacks the AARs onto the class path and links the resources with aapt.
set -e
cd target; mkdir -p gen classes; res=""; pkgs=""
for a in aar/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  v=$d/res/values/values.xml
  [ -f $v ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' $v
  [ -d $d/res ] && res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_
javac -d classes $(find gen -name '*.java')

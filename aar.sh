#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR dependency into target/aar/.
#  1. unzips each AAR and copies its classes (classes.jar, libs/*.jar) into target/classes, so that
#     javac and surefire/Robolectric see them;
#  2. compiles src/main/res + every AAR's res/ with Debian's aapt into target/app.ap_
#     (read by Robolectric, see src/test/resources/com/android/tools/test_config.properties)
#     and writes R.java for com.dorvalia.hts and every library package into target/generated-sources/r.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
RES="-S src/main/res"
PKGS=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml $RES ${PKGS:+--extra-packages ${PKGS#:}} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/app.ap_

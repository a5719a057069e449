#!/bin/bash
# Run from app/ at initialize: Debian's aapt over the app's res and the AARs' res unpacked by libs;
# writes R.java for every package, resources.ap_, and Robolectric's test_config.properties.
set -e
L=../libs/target; T=${1:-target}; RES=""; PK="com.sollezo.core:com.sollezo.tickets:com.sollezo.teams:com.sollezo.basketball"
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
for d in $L/ex/*; do [ -d $d/res ] && RES="$RES -S $d/res"; PK="$PK:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"; done
ASSETS=""; [ -d ../src/main/assets ] && ASSETS="-A ../src/main/assets"
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $RES $ASSETS -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $PK
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.sollezo.santossanluispotosi\n" "$(cd $T && pwd)/resources.ap_" "$PWD/../src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties

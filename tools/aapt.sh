#!/usr/bin/env bash
# Compiles src/main/res together with the res/ of every AAR (listed by tools/AarPrep.java in
# .android-libs/resources.txt) with aapt (Debian's aapt1) against Debian's framework-res.apk:
#   target/generated-sources/aapt/**/R.java  R of the app and of every library package
#   target/resources.ap_                      the resource APK Robolectric loads
#   target/generated-test-resources/aapt/com/android/tools/test_config.properties
# usage: tools/aapt.sh <project dir> <build dir>
set -euo pipefail
base=$1 build=$2
fw=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
gen=$build/generated-sources/aapt
cfg=$build/generated-test-resources/aapt/com/android/tools
rm -rf "$gen"; mkdir -p "$gen" "$cfg"

# framework-res.apk is Android 10's: attributes added later that library resources name are defined
# here in a tiny package "android" at their real ids (from android.R.attr of android-all 35)
fwx=$build/aapt-framework-extra
rm -rf "$fwx"; mkdir -p "$fwx/res/values"
echo '<manifest package="android"/>' > "$fwx/AndroidManifest.xml"
cat > "$fwx/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$fwx/AndroidManifest.xml" -S "$fwx/res" -F "$fwx/framework-extra.apk"

res=(-S "$base/src/main/res")
declare -A extra=()
while IFS=$'\t' read -r p dir hasr scope; do
  [ "$dir" != - ] && res+=(-S "$dir")
  [ "$hasr" = 1 ] && [ "$p" != "$pkg" ] && extra[$p]=1
done < "$base/.android-libs/resources.txt"
extra_pkgs=$(IFS=:; echo "${!extra[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res[@]}" -I "$fw" -I "$fwx/framework-extra.apk" \
  --extra-packages "$extra_pkgs" \
  -J "$gen" -F "$build/resources.ap_" \
  2> >(grep -vE 'ResourceType W .*(0x01010647|0x0101063e|entry count inconsistent)|0x63e|#0101063e' >&2)  # aapt's lookups of these in framework-res.apk

# The app's own R.java is committed (src/main/java/com/lanlavel/R.java; res/values/public.xml pins
# its ids), so aapt's copy of it is dropped
rm -f "$gen/${pkg//.//}/R.java"

cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$build/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
PROPS

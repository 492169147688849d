#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin at generate-sources).
#   android-res.sh APP_DIR AAR_DIR OUT_DIR [FRAMEWORK_RES]
# APP_DIR: module with src/main/AndroidManifest.xml, src/main/res, [src/main/assets]
# AAR_DIR: the bridge module's target/aar (one unpacked AAR per sub-directory)
# OUT_DIR: the module's target/
# FRAMEWORK_RES: the framework resource table for aapt -I; default Debian's API-29
#   framework-res.apk. (android-all-14-robolectric-10818077.jar, API 34, also works with aapt 10;
#   android-all 15's does not: aapt 10 cannot parse its resources.arsc.)
# Produces:
#   OUT_DIR/generated-sources/aapt/**/R.java   app R + one R per library package
#   OUT_DIR/aapt/resources.ap_                 compiled resource table + res + binary manifest
#   OUT_DIR/generated-test-resources/aapt/com/android/tools/test_config.properties
set -euo pipefail
mkdir -p "$3"
APP=$(cd "$1" && pwd); AARS=$(cd "$2" && pwd); OUT=$(cd "$3" && pwd)
HERE=$(cd "$(dirname "$0")" && pwd)
bash "$HERE/ensure-aapt.sh"
FW=${4:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$APP/src/main/AndroidManifest.xml
STAGE=$OUT/aapt/res
GEN=$OUT/generated-sources/aapt
CFG=$OUT/generated-test-resources/aapt/com/android/tools
rm -rf "$OUT/aapt" "$GEN" "$CFG"
mkdir -p "$STAGE" "$GEN" "$CFG"

# aapt 10 (aapt1) reads resources written for aapt2. Rewrite the few aapt2-only forms
# into their aapt1 equivalents, on copies:
#  * <id name="x"/>                      -> <item type="id" name="x"/>
#  * <attr name="android:x" format=".."/> inside declare-styleable: drop the format
#    (aapt2 treats it as a reference to the framework attr; aapt1 as a redefinition)
#  * <dimen name="x">30%</dimen>          -> <item type="dimen" name="x" format="fraction">30%</item>
#  * "@id/x" in XML files (forward references) -> "@+id/x"
#  * <macro> definitions and @macro/ references (see expand_macros)
stage() {
  cp -r "$1" "$2"
  find "$2" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' {} +
  find "$2" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
}

# aapt2 <macro name="m">value</macro> + "@macro/m" (material 1.9+): substitute the values,
# as aapt2 does at compile time, then drop the definitions. Runs over all staged dirs.
expand_macros() {
  local defs sedf
  defs=$(grep -rhoE '<macro name="[^"]+"[[:space:]]*>[^<]*</macro>' "$1" --include='*.xml' || true)
  [ -n "$defs" ] || return 0
  sedf=$(mktemp)
  printf '%s\n' "$defs" | sed -E 's|<macro name="([^"]+)"[[:space:]]*>([^<]*)</macro>|\1\t\2|' |
    while IFS=$'\t' read -r name value; do
      value=$(printf '%s' "$value" | sed -e 's/^[[:space:]]*//' -e 's/[[:space:]]*$//' -e 's/[\\&|]/\\&/g')
      printf 's|@macro/%s\\b|%s|g\n' "$name" "$value"
    done > "$sedf"
  # twice, for macros whose value is another macro
  local pass files
  for pass in 1 2; do
    files=$(grep -rl --include='*.xml' '@macro/' "$1" || true)
    [ -z "$files" ] || printf '%s\n' "$files" | xargs -r sed -i -E -f "$sedf"
  done
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<macro name="[^"]+"[[:space:]]*>[^<]*</macro>||g' {} +
  rm -f "$sedf"
}

RES=(-S "$STAGE/0-app")
if [ -d "$APP/src/main/res" ]; then stage "$APP/src/main/res" "$STAGE/0-app"; else mkdir -p "$STAGE/0-app"; fi
PKGS=()
for d in "$AARS"/*/; do
  d=${d%/}; n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    stage "$d/res" "$STAGE/$n"
    RES+=(-S "$STAGE/$n")
  fi
  # an R class for each library whose code refers to its own R
  if [ -n "$pkg" ] && [ -f "$d/classes.jar" ] && \
     { unzip -p "$d/classes.jar" 2>/dev/null || true; } | grep -a -q "${pkg//.//}/R\\$"; then
    PKGS+=("$pkg")
  fi
done
expand_macros "$STAGE"
ASSETS=()
if [ -d "$APP/src/main/assets" ]; then ASSETS=(-A "$APP/src/main/assets"); fi
EXTRA=()
if [ ${#PKGS[@]} -gt 0 ]; then EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")"); fi

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$GEN" "${EXTRA[@]}" \
  -F "$OUT/aapt/resources.ap_"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$OUT/aapt/assets"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$OUT/aapt/resources.ap_"
  if [ -d "$APP/src/main/assets" ]; then echo "android_merged_assets=$APP/src/main/assets"
  else echo "android_merged_assets=$OUT/aapt/assets"; fi
  echo "android_custom_package=$APP_PKG"
} > "$CFG/test_config.properties"
echo "android-res: R for $APP_PKG + ${#PKGS[@]} library packages; $(( ${#RES[@]} / 2 )) res dirs; -I $(basename "$FW")"

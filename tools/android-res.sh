#!/usr/bin/env bash
# Android resources + AARs for a plain-Maven build. Called by maven-antrun-plugin (generate-sources).
#
# In : <main>/AndroidManifest.xml, <main>/res, [<main>/assets]     (<main> = src/main, or app/src/main ...)
#      <target>/aar/<scope>/<groupId>.<artifactId>-<version>.aar   (dependency:copy-dependencies)
# Out: <target>/aars/<name>/                 each AAR unpacked
#      <target>/classes/                     classes.jar (+ libs/*.jar) of every non-test AAR
#      <target>/test-classes/                classes.jar of test-scope AARs (Robolectric's androidx.test:monitor ...)
#      <target>/generated-sources/r/         R.java for the app package + every AAR package (--extra-packages)
#      <target>/resources.ap_                binary resources apk (aapt -F) = what Robolectric loads
#      <target>/generated-test-resources/robolectric/com/android/tools/test_config.properties
# Use: android-res.sh <main-dir> <target-dir>
# Needs: aapt + android-framework-res (apt-get install -y aapt android-framework-res); unzip, else the JDK's jar.
set -euo pipefail
MAIN=$(cd "${1:?main dir, e.g. src/main}" && pwd)
mkdir -p "${2:?target dir}"; TARGET=$(cd "$2" && pwd)
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$MAIN/AndroidManifest.xml"
RES="$MAIN/res"
ASSETS="$MAIN/assets"
AAR_IN="$TARGET/aar"
AARS="$TARGET/aars"
GEN="$TARGET/generated-sources/r"
APK="$TARGET/resources.ap_"
CFG="$TARGET/generated-test-resources/robolectric/com/android/tools/test_config.properties"
STAMP="$TARGET/android-res.stamp"   # after a successful run: one class file per AAR, to check outputs

die() { echo "android-res.sh: $*" >&2; exit 1; }
command -v aapt >/dev/null 2>&1 || die "aapt not found (apt-get install -y aapt android-framework-res)"
[ -f "$FRAMEWORK" ] || die "$FRAMEWORK missing (apt-get install -y android-framework-res)"
[ -f "$MANIFEST" ] || die "$MANIFEST missing"
[ -d "$RES" ] || die "$RES missing"

# ---- skip when nothing changed: no input newer than the stamp, all outputs still there
inputs=("$MANIFEST" "$RES" "${BASH_SOURCE[0]}")
[ -d "$AAR_IN" ] && inputs+=("$AAR_IN")
[ -d "$ASSETS" ] && inputs+=("$ASSETS")
up_to_date() {
  [ -f "$STAMP" ] && [ -f "$APK" ] && [ -f "$CFG" ] && [ -d "$GEN" ] || return 1
  [ -z "$(find "${inputs[@]}" -newer "$STAMP" -print -quit)" ] || return 1
  local f; while IFS= read -r f; do [ -f "$TARGET/$f" ] || return 1; done < "$STAMP"
}
if up_to_date; then echo "android-res.sh: up to date"; exit 0; fi
rm -f "$STAMP"

JAR=${JAVA_HOME:+$JAVA_HOME/bin/jar}; [ -x "${JAR:-}" ] || JAR=jar
unzip_to() { # <zip> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then unzip -q -o "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi
}
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
stamp_lines=()
copy_classes() { # <unpacked-aar> <classes-dir-name: classes|test-classes>
  local stage="$1/.classes" j one
  rm -rf "$stage"; mkdir -p "$stage" "$TARGET/$2"
  for j in "$1/classes.jar" "$1"/libs/*.jar; do [ -f "$j" ] && unzip_to "$j" "$stage"; done
  rm -rf "$stage/META-INF"; find "$stage" -name module-info.class -delete
  cp -R "$stage/." "$TARGET/$2/"
  one=$(cd "$stage" && find . -name '*.class' -print -quit)
  [ -n "$one" ] && stamp_lines+=("$2/${one#./}")
  return 0
}

res_args=(-S "$RES")   # aapt: the first -S that defines a resource wins -> app first, then AARs
nres=0
pkgs=()
rm -rf "$AARS"; mkdir -p "$AARS"
shopt -s nullglob
for scope_dir in "$AAR_IN"/*/; do
  scope=$(basename "$scope_dir")
  for aar in "$scope_dir"*.aar; do
    d="$AARS/$(basename "$aar" .aar)"
    unzip_to "$aar" "$d"
    if [ "$scope" = test ]; then copy_classes "$d" test-classes; continue; fi
    copy_classes "$d" classes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); nres=$((nres + 1)); fi
    # R class for the library package when it has symbols (R.txt = own + transitive resources)
    if [ -s "$d/R.txt" ]; then p=$(pkg_of "$d/AndroidManifest.xml"); [ -n "$p" ] && pkgs+=("$p"); fi
  done
done
[ -d "$ASSETS" ] && res_args+=(-A "$ASSETS")
extra=""; [ ${#pkgs[@]} -gt 0 ] && extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$CFG")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" ${R_PACKAGE:+--custom-package "$R_PACKAGE"} ${extra:+--extra-packages "$extra"} \
  -F "$APK"

APP_PKG=$(pkg_of "$MANIFEST")
[ -n "$APP_PKG" ] || die "no package=\"...\" attribute in $MANIFEST (aapt v1 needs it)"
cat > "$CFG" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
printf '%s\n' "${stamp_lines[@]}" > "$STAMP"
echo "android-res.sh: R for $APP_PKG + ${#pkgs[@]} library packages; res: app + $nres AARs; apk: $APK"

#!/bin/bash
# Runs in generate-sources (exec-maven-plugin). Inputs (env): BASEDIR TARGET APP_PACKAGE SKIP_R_PACKAGES
# 1) explode each AAR's classes.jar (+ libs/*.jar) into target/classes (compile+test class path);
#    test-only AARs (e.g. androidx.test:monitor from Robolectric) go to target/test-classes.
# 2) run Debian's aapt over app res + every AAR's res -> R.java sources + target/resources.ap_
# 3) write com/android/tools/test_config.properties for Robolectric (binary resources mode).
set -euo pipefail
BASEDIR=${BASEDIR:-$PWD}; TARGET=${TARGET:-$BASEDIR/target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r"

# unzip each AAR file into target/aar/<artifactId>/ (main) or target/aar-test/<artifactId>/ (test-only)
rm -rf "$TARGET/aar" "$TARGET/aar-test"; mkdir -p "$TARGET/aar" "$TARGET/aar-test"
for f in "$TARGET"/aar-files/main/*.aar; do
  [ -f "$f" ] || continue
  unzip -qo "$f" -d "$TARGET/aar/$(basename "$f" .aar)"
done
for f in "$TARGET"/aar-files/all/*.aar; do
  [ -f "$f" ] || continue
  [ -f "$TARGET/aar-files/main/$(basename "$f")" ] && continue
  unzip -qo "$f" -d "$TARGET/aar-test/$(basename "$f" .aar)"
done

explode() { # $1 aar dir, $2 destination: classes.jar + libs/*.jar exploded as plain classes
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for d in "$TARGET"/aar/*/; do explode "$d" "$TARGET/classes"; done
for d in "$TARGET"/aar-test/*/; do [ -d "$d" ] && explode "$d" "$TARGET/test-classes"; done

# resources: app first (highest priority), then libraries as overlays
RES_ARGS=(-S "$BASEDIR/src/main/res")
# optional: pin the ids of a shipped decompiled R.java (PIN_R_JAVA) with an aapt1 public.xml.
# aapt1 insists that type 0x01 is attr ("First type is not attr!"), so attr ids are left out;
# ids declared via @+id in library layouts must be declared as <item type="id"> to be "defined".
if [ -n "${PIN_R_JAVA:-}" ] && [ -f "$PIN_R_JAVA" ]; then
  mkdir -p "$TARGET/res-public/values"
  bash "$BASEDIR/gen-public-xml.sh" "$PIN_R_JAVA" "$TARGET/res-public/all-public.xml"
  grep -v 'type="attr"' "$TARGET/res-public/all-public.xml" > "$TARGET/res-public/values/public.xml"
  rm -f "$TARGET/res-public/all-public.xml"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    sed -n 's/.*type="id" name="\([^"]*\)".*/    <item type="id" name="\1" \/>/p' "$TARGET/res-public/values/public.xml"
    echo '</resources>'; } > "$TARGET/res-public/values/public-ids.xml"
  RES_ARGS=(-S "$TARGET/res-public" "${RES_ARGS[@]}")
fi
PKGS=()
for d in "$TARGET"/aar/*/; do
  [ -d "$d/res" ] && RES_ARGS+=(-S "${d%/}/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -z "$pkg" ] && continue
  [ "$pkg" = "$APP_PACKAGE" ] && continue
  case ":${SKIP_R_PACKAGES:-}:" in *":$pkg:"*) continue;; esac
  case " ${PKGS[*]:-} " in *" $pkg "*) continue;; esac
  PKGS+=("$pkg")
done
ASSET_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS=(-A "$BASEDIR/src/main/assets")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$TARGET/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$TARGET/resources.ap_"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=$BASEDIR/src/main/assets
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS

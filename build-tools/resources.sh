#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with aapt v1 (Debian's aapt).
# Called by Maven in generate-sources: resources.sh <project dir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1; out=$2; framework=$3
unpacked=$out/aar/unpacked
mkdir -p "$unpacked" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

# Unzip each AAR once; its classes go to the main (or test) class folder.
unpack() { # <aar folder> <class folder>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      unzip -q -o "$aar" -d "$dir"
      # aapt v1 does not know the short <id name="x"/> form.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; fi
      done
    fi
  done
}
unpack "$out/aar/main" "$out/classes"
unpack "$out/aar/test" "$out/test-classes"

# Resource folders and packages of the libraries, the app's own first so that it wins.
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$out"/aar/main/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

# ButterKnife's R2 (its Gradle plugin makes it elsewhere): the app's R ids as constants, for @BindView/@OnClick.
r=$out/generated-sources/r/com/talvazo/chessrepertoiretrainer
sed -e 's/^public final class R {/public final class R2 {/' -e 's/public static int /public static final int /' "$r/R.java" > "$r/R2.java"
# The app's R ids as constants too, so that first-commit annotations that name R.id... compile unchanged.
sed -i -e 's/public static int /public static final int /' "$r/R.java"

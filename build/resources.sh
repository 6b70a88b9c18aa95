#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks the AARs that
# maven-dependency-plugin copied into target/aars, puts their classes into target/classes and
# packages the app's resources with theirs through Debian's aapt into target/app.apk, which
# Robolectric loads. The app keeps its own R.java; the libraries' R classes are compiled here.
set -euo pipefail
target=target
unpacked=$target/aars-unpacked
generated=$target/generated-sources/r
rm -rf "$unpacked" "$generated" "$target/api29"
mkdir -p "$unpacked" "$generated" "$target/classes" "$target/api29"
packages=()
resources=()
for aar in "$target"/aars/*/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id name=".."/> and knows no android:lStar (API 31).
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Debian's aapt links against API 29, which names neither android:dataExtractionRules (API 31) nor
# the systemExempted service type (API 34): its copy of the manifest goes without the two.
sed -e 's/ android:dataExtractionRules="[^"]*"//' -e 's/ android:foregroundServiceType="[^"]*"//' \
  src/main/AndroidManifest.xml > "$target/api29/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$target/api29/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resources[@]}" \
  -J "$generated" -F "$target/app.apk"
rm "$generated/com/bralarel/android/R.java"
# androidx.core's code reads the styleable index of android:lStar, which aapt v1 dropped.
sed -i 's/^\( *public static final int\) ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1 ColorStateListItem_android_lStar = \2;/' \
  "$generated/androidx/core/R.java"
javac -nowarn --release 17 -d "$target/classes" $(find "$generated" -name R.java)

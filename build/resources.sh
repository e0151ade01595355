#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with Debian's aapt into target/resources.apk (read by Robolectric),
# writes the libraries' R classes to target/r, and unpacks each AAR's classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes
res=(-S src/main/res) packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ -d "$dir/res" ] || continue
  # aapt v1 knows neither API 30+ values nor <id name=> nor android:lStar.
  rm -rf "$dir"/res/{values,drawable,color}*-v3[0-9]
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J target/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.apk
# The app's own R.java is kept in the sources.
rm target/r/com/tordatra/medikairos/updater/R.java

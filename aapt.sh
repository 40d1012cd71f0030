#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes into target/classes and links the app's resources with theirs through Debian's
# aapt. The R classes go to target/generated-sources/r, the linked resources to target/resources.ap_.
set -euo pipefail
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/generated-sources/r
res=() packages=()
for aar in $T/aar/*/*.aar; do
  dir=$T/aar-res/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $T/classes; fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# aapt1 rejects some forms that the libraries use: the unpacked copies are rewritten.
find $T/aar-res -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name=("[^"]*")[^/]*/>#<item type="id" name=\1/>#g' \
  -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
find $T/aar-res -path '*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/resources.ap_

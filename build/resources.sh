#!/bin/bash
# Build step (generate-sources): puts the classes of the unpacked AARs on the class path and links the app's
# resources with theirs through Debian's aapt, giving R (app and library packages) and the .ap_ Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/res-libs

# AAR classes (and jars they bundle) into the build output, once per AAR
unpack_classes() { # $1: AAR folder, $2: output folder
  local stamp="$1/.unpacked"
  [[ -f $stamp ]] && return 0
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$2"
  done
  touch "$stamp"
}
for file in $T/aar/*.aar $T/aar-test/*.aar; do
  dir=${file%.aar}
  [[ -d $dir ]] || unzip -qo "$file" -d "$dir"
done
for aar in $T/aar/*/; do unpack_classes "${aar%/}" $T/classes; done
for aar in $T/aar-test/*/; do unpack_classes "${aar%/}" $T/test-classes; done

# library resources, with the three things Android 10's aapt refuses mended on a copy
res_args=() packages=()
for aar in $T/aar/*/; do
  aar=${aar%/}; name=$(basename "$aar")
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ -n $pkg ]] && packages+=("$pkg")
  [[ -d $aar/res ]] || continue
  out=$T/res-libs/$name
  if [[ ! -d $out ]]; then
    cp -r "$aar/res" "$out"
    find "$out" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$out" -path '*/values*' -name '*.xml' -exec perl -0pi -e 's/(<attr[^>]*name="android:[^"]*")\s+format="[^"]*"/$1/g; s/(<attr)\s+format="[^"]*"([^>]*name="android:[^"]*")/$1$2/g' {} +
    find "$out" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  res_args+=(-S "$out")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^de\.syrero\.unwetter\.gm$' | paste -sd: -)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/unwetter.ap_ \
  --extra-packages "$extra"

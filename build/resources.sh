#!/usr/bin/env bash
# generate-sources: unpacks the AARs that Maven copied to target/aars, puts their classes in
# target/classes, links all resources with Debian's aapt (R classes of the libraries in
# target/generated-sources/r, target/resources.ap_ for Robolectric) and checks that every id of the
# committed R.java is the one aapt gives.
set -euo pipefail
t=target; gen=$t/generated-sources/r
rm -rf $t/aar $gen; mkdir -p $t/aar $gen $t/classes
res=(); packages=()
for aar in $(find $t/aars -name '*.aar' | sort); do
  d=$t/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  if [ -d "$d/res" ]; then
    # aapt1 against the API 29 framework rejects android:lStar and the aapt2 <id name="x"/> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
      -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J $gen --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -F $t/resources.ap_
# Lines "class.name value" of an R.java, values in decimal.
ids() { awk '/ class /{ for (i = 1; i < NF; i++) if ($i == "class") c = $(i + 1) }
  / int [A-Za-z_0-9]+ *=/{ l = $0; sub(/.* int /, "", l); sub(/;.*/, "", l); gsub(/ /, "", l); split(l, a, "="); print c "." a[1], a[2] }' "$1" |
  while read -r name value; do echo "$name $((value))"; done | sort; }
r=$gen/com/talsaro/mosaiccreator/R.java
missing=$(comm -23 <(ids src/main/java/com/talsaro/mosaiccreator/R.java) <(ids $r))
[ -z "$missing" ] || { echo "R.java ids differ from aapt's: $missing" >&2; exit 1; }
rm $r

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): extracts each AAR copied to target/aar into
# target/classes, runs Debian's aapt once over the app's and the AARs' resources (R for every
# library package, and target/polar.ap_ that Robolectric reads), then compiles the library R
# classes. The app's own R is src/main/java/com/teldefen/polar/R.java, so aapt's copy is dropped.
set -euo pipefail
T=target; X=$T/aar-x; G=$T/r-gen
rm -rf $X $G; mkdir -p $X $G $T/classes
res=(); pkgs=()
for a in $T/aar/*.aar; do
  d=$X/$(basename $a .aar); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] || continue
  # aapt 10 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
  [ ! -d $d/res/values ] || sed -i -E 's#<id name=("[^"]*") ?/>#<item type="id" name=\1/>#g; /<attr name="android:lStar" ?\/>/d' $d/res/values/*.xml
  res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $G -F $T/polar.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $G/com/teldefen/polar/R.java
javac -nowarn -d $T/classes $(find $G -name R.java)

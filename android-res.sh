#!/bin/bash
# Fetches the pinned Android libraries of android.lock, unpacks their classes beside ours and
# compiles all resources with aapt into target/app.apk and the R classes.
set -euo pipefail
T=target; S=(-S src/main/res); PKGS=()
mkdir -p $T/libs
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><scope>${s:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android.lock
  echo '</dependencies></project>'; } > $T/libs/pom.xml
mvn -q -B -f $T/libs/pom.xml dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=main
mvn -q -B -f $T/libs/pom.xml dependency:copy-dependencies -DexcludeScope=runtime -DoutputDirectory=test
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for lib in $T/libs/$scope/*.jar $T/libs/$scope/*.aar; do
    case $lib in *.jar) unzip -qn "$lib" -d $out; continue;; esac
    d=${lib%.aar}; rm -rf "$d"; unzip -qo "$lib" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qn "$j" -d $out; fi; done
    if [ -d "$d/res" ]; then S+=(-S "$d/res")
      # aapt v1 (API 29) fixes: <id name=".."/> shorthand is aapt2-only; android:lStar is API 31
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2); PKGS+=("$p")
  done
done
rm -rf $T/r-src; mkdir -p $T/r-src
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${S[@]}" -J $T/r-src -F $T/app.apk --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn --release 11 -d $T/classes $(find $T/r-src -name R.java)

#!/usr/bin/env bash
# Before mvn: flattens the AARs of tools/aars.pom.xml into local.aar:android-{main,test}:1, runs aapt, makes the test TLS files.
set -euo pipefail
command -v aapt >/dev/null || { apt-get update && apt-get install -y aapt android-framework-res unzip; }
T=$PWD/target R=${M2_REPO:-$HOME/.m2/repository}; A=$T/aars L=$R/local/aar G=$T/generated-sources/r C=$T/stubs
D=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
P='<project><modelVersion>4.0.0</modelVersion><groupId>local.aar</groupId><artifactId>'
dep() { echo "<dependency><groupId>$1</groupId><artifactId>$2</artifactId><version>$3</version>${4-}</dependency>"; }
X='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
rm -rf "$A" "$G" && mkdir -p "$A" "$G" "$C"
mvn -B -q -f tools/aars.pom.xml $D:tree -Dverbose -DoutputFile="$T/tree.txt"
# "group artifact version main|test aar|jar": the highest version of each library, one for all of lifecycle and of collection
grep -o '[a-z][^ (]*:[a-z]*:[0-9][^ )]*' "$T/tree.txt" | awk -F: '$3!="pom"{print $1,$2,$4,$5}' | sort -k3,3V | awk -v R="$R" '
  {g=$1" "$2; k[g]=$1~/^androidx\.(lifecycle|collection)$/?$1:g; v[k[g]]=$3; m[g]=m[g]||$4!="test"; x=$1; gsub(/\./,"/",x); p[g]=R"/"x"/"$2"/"$3"/"$2"-"$3".pom"}
  END{for(g in m)print g,v[k[g]],m[g]?"main":"test",system("grep -q \"<packaging>aar\" "p[g])?"jar":"aar"}' | sort >"$T/libs.txt"
{ echo "${P}dl</artifactId><version>1</version><dependencies>"
  while read -r g a v s t; do dep "$g" "$a" "$v" "<type>$t</type>$X"; done <"$T/libs.txt"; echo '</dependencies></project>'; } >"$T/dl.pom"
mvn -B -q -f "$T/dl.pom" $D:copy-dependencies -DincludeTypes=aar -Dmdep.prependGroupId -Dmdep.stripVersion -DoutputDirectory="$A"
S=() K=(); : >"$T/main.deps"; : >"$T/test.deps"
while read -r g a v s t; do
  [ "$t" = aar ] || { dep "$g" "$a" "$v" "$X" >>"$T/$s.deps"; continue; }
  d=$A/$g.$a; unzip -qo "$d.aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    b=$(basename "$j" .jar) n=$g.$a; [ "$b" = classes ] || n+=-$b
    mkdir -p "$L/$n/1"; cp "$j" "$L/$n/1/$n-1.jar"; echo "$P$n</artifactId><version>1</version></project>" >"$L/$n/1/$n-1.pom"
    dep local.aar "$n" 1 >>"$T/$s.deps"
  done
  [ -d "$d/res" ] || continue
  S+=(-S "$d/res") K+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g;/<attr name="android:lStar"\/>/d' {} +
done <"$T/libs.txt"
for s in main test; do
  mkdir -p "$L/android-$s/1"
  { echo "${P}android-$s</artifactId><version>1</version><packaging>pom</packaging><dependencies>"
    cat "$T/$s.deps"; echo '</dependencies></project>'; } >"$L/android-$s/1/android-$s-1.pom"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${S[@]}" --extra-packages "$(IFS=:; echo "${K[*]}")" -J "$G" -F "$T/app.ap_"
rm "$G/com/weltetia/android/R.java"
sed -i 's/^\( *public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' "$G/androidx/core/R.java"
K=(keytool -storepass changeit -storetype PKCS12 -alias server) && rm -f "$C"/*.p12
"${K[@]}" -genkeypair -keyalg RSA -keysize 2048 -dname CN=localhost -validity 3650 -keystore "$C/server.p12" \
  -ext SAN=dns:localhost,dns:config-bucket.example,dns:update.app-vendor.example
"${K[@]}" -exportcert -rfc -keystore "$C/server.p12" -file "$C/server.pem"
"${K[@]}" -importcert -noprompt -file "$C/server.pem" -keystore "$C/trust.p12"

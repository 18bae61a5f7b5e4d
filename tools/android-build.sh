#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in the initialize phase:
# unpacks the AARs copied to target/aars and merges their classes into target/aar-classes.jar,
# runs Debian's aapt over the app's and the AARs' resources (R.java for every package and
# target/resources.ap_), writes Robolectric's test_config.properties, builds the JNI
# stand-ins of stubs/ with gcc into target/native, and makes the stub server's key and the trust
# store that trusts it for the hosts of stubs/server/hosts.
set -e
cd "$(dirname "$0")/.."
framework=$1
t=target
rm -rf $t/aar-x $t/aar-classes $t/generated-sources/r
mkdir -p $t/aar-x $t/aar-classes $t/generated-sources/r $t/native $t/android-test-config/com/android/tools
res=()
pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/aar-classes -x 'META-INF/*' 'module-info.class' 2>/dev/null || true; fi
    if [ -d "$d/res" ]; then
        # Debian's aapt knows ids declared as <item type="id">, not the newer <id> tag.
        sed -i 's|<id name=|<item type="id" name=|' "$d"/res/values/*.xml 2>/dev/null || true
        res+=(-S "$d/res")
    fi
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
(cd $t/aar-classes && jar cf ../aar-classes.jar .)

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I "$framework" -J $t/generated-sources/r \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F $t/resources.ap_

cat > $t/android-test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calnovia.mfcm
PROPS

jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
for lib in talrifen17:stubs/talrifen17/talrifen17.c selvyocr-lib:stubs/selvyocr/selvyocr.c; do
    src=${lib#*:}
    if [ -f "$src" ]; then
        gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$t/native/lib${lib%%:*}.so" "$src" -lpthread
    fi
done

if [ ! -f $t/stub-truststore.p12 ]; then
    san=$(grep -v '^#' stubs/server/hosts | tr -s ' \t' '\n' | grep -v '^127\.' | sed 's/^/dns:/' | paste -sd,)
    "$jdk/bin/keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
        -ext "SAN=$san,ip:127.0.0.1" -keystore $t/stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
    "$jdk/bin/keytool" -exportcert -alias stub -keystore $t/stub-server.p12 -storepass changeit -file $t/stub-server.cer
    "$jdk/bin/keytool" -importcert -noprompt -alias stub -file $t/stub-server.cer -keystore $t/stub-truststore.p12 \
        -storetype PKCS12 -storepass changeit
fi

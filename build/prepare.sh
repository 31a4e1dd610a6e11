#!/usr/bin/env bash
# Build step run by Maven (generate-sources): turns the AARs that Maven copied into target/aars
# into what javac and Robolectric need, links the resources with Debian's aapt and builds the
# native-lib stand-in.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
app=com.cn.zenvalio.boneapp
framework=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/r
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$t/classes" "$gen"

res_dirs=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -q -o "$aar" -d "$dir"
    if [[ $name == bga-refreshlayout-* ]]; then
        # built on the old support library: its references are rewritten to androidx
        java -cp "$t/tools/asm.jar:$t/tools/asm-commons.jar" "$base/build/Remap.java" "$dir/classes.jar" "$t/classes"
    else
        unzip -q -o "$dir/classes.jar" -d "$t/classes"
    fi
    for jar in "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
done

# aapt 1 rejects some resources written for aapt 2
find "$t/aar" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
find "$t/aar" -path '*/res/values/*.xml' -exec perl -pi -e 's{<attr\b[^>]*>}{my $a = $&; $a =~ s/ *format="[^"]*"// if $a =~ /name="android:/; $a}ge' {} +
find "$t/aar" -path '*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

aapt package -f -m --auto-add-overlay --no-version-vectors --custom-package $app \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_dirs[@]}" -A "$base/src/main/assets" \
    -J "$gen" -F "$t/resources.ap_"

# Library code reads its own package's R: each gets one whose classes extend the app's.
r=$gen/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$r"
types=$(grep -oE 'public static class [a-z]+' "$r" | awk '{print $4}')
for manifest in "$t"/aar/*/AndroidManifest.xml; do
    pkg=$(grep -oE 'package="[^"]+"' "$manifest" | head -1 | cut -d'"' -f2)
    # androidx.cardview.R is one of the app's own sources
    [ "$pkg" = androidx.cardview ] && continue
    mkdir -p "$gen/${pkg//.//}"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for type in $types; do echo "    public static class $type extends $app.R.$type {}"; done
        echo "}"
    } > "$gen/${pkg//.//}/R.java"
done

# Robolectric finds the app's manifest and resources through this file on the class path
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$app
PROPS

# the stand-in for the renderer native-lib, found through java.library.path
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$t/native"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/native-lib/native-lib.c" -o "$t/native/libnative-lib.so"

#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun in generate-sources).
# Maven has copied the Android libraries (AARs) to target/aar/main and target/aar/test. Their
# classes go onto the class paths, and their resources join src/main/res in one aapt run that
# writes R for every package that reads it and target/resources.apk, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_PACKAGES=com.caltavik.android:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.recyclerview:androidx.swiperefreshlayout:androidx.coordinatorlayout:androidx.transition:androidx.viewpager2:androidx.cardview:androidx.constraintlayout.widget:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.material:com.google.android.gms.base:com.google.android.gms.common:com.google.android.gms.maps

rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/tmp"

# unpack SCOPE_DIR CLASSES_DIR: unzips each AAR, its classes.jar and libs/*.jar
unpack() {
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        local d="$T/aar/x/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        if [ -d "$d/res" ]; then echo "$d/res"; fi
    done
}

res_args=(-S src/main/res)
for res in $(unpack "$T/aar/main" "$T/classes"); do
    res_args+=(-S "$res")
done
unpack "$T/aar/test" "$T/test-classes" > /dev/null

# What Debian's aapt (aapt1) cannot read in the libraries' resources
find "$T/aar/x" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
find "$T/aar/x" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
find "$T/aar/x" -path '*/res/layout*' -name '*.xml' -exec sed -i -E 's|="@id/|="@+id/|g' {} +

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res_args[@]}" -A src/main/assets --extra-packages "$R_PACKAGES" \
    -J "$T/generated-sources/r" -F "$T/resources.apk"

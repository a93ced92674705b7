#!/usr/bin/env bash
# Run by Maven (exec, generate-sources) with the release's versionCode. Unpacks the AndroidX AARs and
# jars that Maven copied to target/libs into target/classes; compiles their resources with the app's
# into the resource APK that Robolectric loads, with an R class for each library package; writes
# Robolectric's test_config.properties; packages the release APK that stubs/StubServer.java serves.
set -euo pipefail
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r" "$t/services"
mkdir -p "$t/aar" "$t/services" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
# Unpacks a jar into target/classes; service files that several jars declare are joined.
classes() {
  unzip -qn "$1" -d "$t/classes"
  for s in $(unzip -Z1 "$1" | grep '^META-INF/services/.'); do
    unzip -p "$1" "$s" >> "$t/services/${s##*/}"; echo >> "$t/services/${s##*/}"
  done
}
for f in "$t"/libs/*.jar; do classes "$f"; done
res=() packages=()
for f in "$t"/libs/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then classes "$d/classes.jar"; fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # Debian's aapt reads no <id name=...> and its framework has no android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done
rm -rf "$t/classes/META-INF/services"
mv "$t/services" "$t/classes/META-INF/services"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$framework" -F "$t/resources.ap_" -J "$t/generated-sources/r" --custom-package androidx.core --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.obtaria.app
END
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" --version-code "$1" --replace-version -F "$t/release.apk"
jarsigner -keystore stubs/stub.p12 -storepass stubpass "$t/release.apk" stub > /dev/null

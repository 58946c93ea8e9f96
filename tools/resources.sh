#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks the AARs that copy-dependencies left in
# target/aars onto the class path, compiles the app's resources and assets with Debian's aapt (with
# the R classes the libraries look up at run time), tells Robolectric where they are, and makes the
# TLS key and hosts file through which the stand-in backend (stubs/backend) answers at the app's
# own addresses.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/gen" "$target/stubs" "$target/test-classes/com/android/tools"

# Libraries whose resources the code or the manifest reaches; the others only bring classes.
with_res="appauth appcompat appcompat-resources core activity lifecycle-runtime lifecycle-viewmodel savedstate startup-runtime work-runtime"
res=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  case " $with_res " in *" $name "*)
    [ -d "$dir/res" ] || continue
    # Debian's aapt reads ids only as <item type="id">.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  esac
done

rm -rf "$target/gen" && mkdir -p "$target/gen"
# Debian's framework-res is of API 29, which knows no "microphone" service type; Robolectric reads
# the manifest itself, with it.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -F "$target/resources.ap_" -J "$target/gen" \
  --custom-package ir.teldelor.next --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own R (src/main/java/ir/teldelor/next/R.java), pinned by res/values/public.xml.
rm -f "$target/gen/ir/teldelor/next/R.java"
javac -nowarn -d "$target/classes" $(find "$target/gen" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ir.teldelor.next
EOF

# The backend's hosts and certificate: both hosts lead to this machine and are trusted there.
stubs="$target/stubs"
printf '127.0.0.1 app.notes.example\n127.0.0.1 app.updates.example\n' > "$stubs/hosts"
if [ ! -f "$stubs/trust.jks" ]; then
  keytool -genkeypair -keystore "$stubs/backend.jks" -storepass changeit -keypass changeit -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.notes.example \
    -ext SAN=dns:app.notes.example,dns:app.updates.example
  keytool -exportcert -keystore "$stubs/backend.jks" -storepass changeit -alias backend -file "$stubs/backend.cer"
  keytool -importcert -noprompt -keystore "$stubs/trust.jks" -storepass changeit -alias backend -file "$stubs/backend.cer"
fi

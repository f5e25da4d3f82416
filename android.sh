#!/bin/bash
# Build step run by Maven in generate-sources: unpacks the .aar dependencies listed by
# maven-dependency-plugin onto the class paths, runs aapt over the app's and the libraries'
# resources to make R and the resource apk, and writes the file Robolectric finds them by.
set -e
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
unpack() { # aar, classes folder
  local d="$t/aars/${1//\//_}"
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$1" -d "$d"; }
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
# kotlinc reads android-all's nullability annotations strictly, which the sources predate: the
# android.* classes are laid in target/classes, ahead of the jar, with the annotation
# names put out of its reach (same length, so the class files stay valid).
python3 - "$t/classes" ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar <<'PY'
import os, sys, zipfile
out, jar = sys.argv[1], zipfile.ZipFile(sys.argv[2])
for name in [] if os.path.exists(out + "/android/view/View.class") else jar.namelist():
    if name.startswith("android/") and name.endswith(".class"):
        data = jar.read(name)
        os.makedirs(os.path.dirname(os.path.join(out, name)), exist_ok=True)
        with open(os.path.join(out, name), "wb") as f:
            f.write(data.replace(b"Landroid/annotation/Nullable;", b"Landroid/annotation/Nullabl_;")
                    .replace(b"Landroid/annotation/NonNull;", b"Landroid/annotation/NonNul_;"))
PY
compile=$(tr ':' '\n' < "$t/aars-compile.txt")
for a in $compile; do unpack "$a" "$t/classes"; done
res_main=("${res[@]}") packages_main=("${packages[@]}")
for a in $(tr ':' '\n' < "$t/aars-test.txt"); do
  grep -qxF "$a" <<< "$compile" || unpack "$a" "$t/test-classes"
done
extra=$(IFS=:; echo "${packages_main[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_main[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.wellerio.android.jukebox
PROPS

#!/usr/bin/env bash
# The app's build.  ./build.sh test   installs what is missing, builds and runs the tests
#                   ./build.sh start  builds and runs the app in Robolectric (see README)
set -euo pipefail
cd "$(dirname "$0")"
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if [ ! -x $AAPT2 ] || [ ! -f $FRAMEWORK ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

# The AARs: their classes go into one jar, their resources are compiled for aapt2.
mvn -q -f aar.xml dependency:copy-dependencies -DoutputDirectory=target/aar
rm -rf target/aar/x target/res target/gen && mkdir -p target/aar/x/classes target/res target/gen
packages=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=target/aar/x/$name
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  unzip -qo "$dir/classes.jar" -d target/aar/x/classes
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then $AAPT2 compile --dir "$dir/res" -o "target/res/$name.zip"; fi
done

# The app's resources, linked with the libraries'; R for the app and every library package.
$AAPT2 compile --dir src/main/res -o target/res/app.zip
links=(); for z in target/res/*.zip; do [ "$z" = target/res/app.zip ] || links+=(-R "$z"); done
$AAPT2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R target/res/app.zip --java target/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o target/res.apk
javac -nowarn -d target/aar/x/classes $(find target/gen -name R.java)
jar cf target/aar/android-libs.jar -C target/aar/x/classes .

case "${1:-test}" in
  # Each test class, and the start, runs its own backend replacement (Host.java).
  test)  mvn -B -ntp test ;;
  start) mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ;;
esac

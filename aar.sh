#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the .aar files that maven-dependency-plugin copied into
# target/aar/<scope>/ (classes into target/classes, test ones into target/test-aar-classes), then
# runs Debian's aapt on the app's resources and theirs: R.java for each package and target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/target"
res=(); packages=()
mkdir -p classes test-aar-classes generated-sources/r aar-res
for aar in aar/*/*.aar; do
  dir=aar-res/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" || true
  case "$aar" in aar/test/*) out=test-aar-classes ;; *) out=classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
  if [ -d "$dir/res" ] && [ "$out" = classes ]; then
    # aapt v1 reads no aapt2-only <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J generated-sources/r -F app.ap_

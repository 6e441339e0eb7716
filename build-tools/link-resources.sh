#!/bin/sh
# Links src/main/res with every AAR's res through Debian's aapt against framework-res.apk (API 29),
# writing target/resources.ap_ and the library packages' R classes. Usage: link-resources.sh ROOT TARGET
set -e
root="$1"; target="$2"
libres="$root/android-libs/target/aar-res"
work="$target/aar-res-patched"; gen="$target/generated-sources/r"
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen"
args=""; packages=""
for dir in "$libres"/*; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] || continue
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$work/$name"
    # This aapt predates <id name=".."/> in values and android:lStar.
    find "$work/$name" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    args="$args -S $work/$name"
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" $args \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "${packages#:}" -F "$target/resources.ap_"
# The project's own R.java in src/main/java stays the app's R.
rm -f "$gen/com/prironia/app/R.java"

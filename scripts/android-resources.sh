#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies left in target/aars,
# puts their classes on the class paths (target/classes; test ones in target/aar-test-classes,
# which surefire adds, so that its scan of target/test-classes finds only the project's tests),
# and runs Debian's aapt2 over the app's resources and the libraries' resources. It writes
# com.ralroza.musicplayer.R, app.R and each library's R to target/generated-sources/r and the
# binary resources Robolectric reads to target/resources.ap_.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar" "$target/generated-sources/r" "$target/flat"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/flat" "$target/classes" "$target/aar-test-classes"

overlays=()
packages=app
for aar in "$target"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -qo "$aar" -d "$dir"
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/aar-test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    rm -rf "$classes/META-INF"
    if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$target/flat/$name.zip"
        overlays+=(-R "$target/flat/$name.zip")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt2 compile --dir src/main/res -o "$target/flat/app.zip"
# The app's resources come last, so they override the libraries' where both define one.
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
    --java "$target/generated-sources/r" --extra-packages "$packages" --auto-add-overlay \
    "${overlays[@]}" -R "$target/flat/app.zip"

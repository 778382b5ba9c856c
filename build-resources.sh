#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the Android libraries copied into target/aar
# (classes for the compiler and the tests, res/ and manifest for aapt), then builds the app's and the
# libraries' resources in one aapt call into the R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
        if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
            unzip -qo -p "$aar" classes.jar > "$dir/classes.jar"
            unzip -qqo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
        fi
        # aapt 10 rejects <id name="x"/> in values files
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]+)"\s*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # src/main/java holds com.google.android.play.corecommon.R itself
        if [ -n "$pkg" ] && [ "$pkg" != com.google.android.play.corecommon ]; then
            packages+=("$pkg")
        fi
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (target/classes) and links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ (read by Robolectric) and the libraries' R classes (target/generated-sources/r).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/res"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
cp -r src/main/res "$T/res"
mkdir -p "$T/res/values"
# Every resource of ours keeps the number that src/main/java/.../R.java gives it: public.xml pins each one
# that src/main/res defines, and ids.xml defines every id of R.java.
R_JAVA=src/main/java/com/valrorel/gfm_application/R.java
{
    echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    sed -n 's/.*public static final int \([^ =]*\) = .*/    <item type="id" name="\1"\/>/p' \
        <(sed -n '/class id {/,/private id()/p' "$R_JAVA")
    echo '</resources>'
} > "$T/res/values/ids.xml"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    type=""
    while read -r line; do
        if [[ $line =~ class\ ([a-z]+)\ \{ ]]; then type=${BASH_REMATCH[1]}; continue; fi
        [[ $line =~ int\ ([^ =]+)\ =\ ([0-9]+)\; ]] || continue
        name=${BASH_REMATCH[1]}; id=$(printf '0x%08x' "${BASH_REMATCH[2]}")
        case $type in
            id) ;;
            string|color|array|style)
                [ "$type" = style ] && name=${name//_/.}
                grep -rqs "name=\"$name\"" src/main/res/values*/ || continue ;;
            *) ls src/main/res/"$type"*/"$name".* >/dev/null 2>&1 || continue ;;
        esac
        echo "    <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
    done < "$R_JAVA"
    echo '</resources>'
} > "$T/res/values/public.xml"
res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 rejects <id name="x"/>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework-res predates the foreground service type specialUse (API 34): aapt links a copy without it.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$T/AndroidManifest.xml" -S "$T/res" "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# R.java of our own package is kept in src/main/java
rm -f "$T/generated-sources/r/com/valrorel/gfm_application/R.java"
# GraphView is built against the old support library: point it at androidx.core, as Jetifier would
java tools/Jetify.java "$T/classes/com/jjoe64"

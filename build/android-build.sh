#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs onto the class path, runs aapt (R classes and
# resources.ap_) and writes Robolectric's test_config.properties. Arguments: basedir, target dir, R package.
set -eu
BASEDIR="$1"; TARGET="$2"; PKG="$3"
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$TARGET/generated-sources/r"
mkdir -p "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/generated-sources/r" "$TARGET/assets" "$TARGET/rtxt"
RES=""; PKGS=""; LIBS=""
for a in "$TARGET"/aar/*.aar; do
  [ -f "$a" ] || continue
  d="$TARGET/aar/$(basename "$a" .aar)"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$TARGET/classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$TARGET/classes"; fi; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    # aapt2-only syntax in AAR values that aapt (v1) rejects
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g; s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="$1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
  fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -n "$p" ] && [ "$p" != "$PKG" ]; then
      PKGS="$PKGS:$p"; LIBS="$LIBS $d=$p"
    fi
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$TARGET/assets/"; fi
done
for a in "$TARGET"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  unzip -p "$a" classes.jar > "$TARGET/aar-test/classes.jar.tmp"; unzip -qo "$TARGET/aar-test/classes.jar.tmp" -d "$TARGET/test-classes"
done
if [ -d "$BASEDIR/src/main/assets" ]; then cp -r "$BASEDIR/src/main/assets/." "$TARGET/assets/"; fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" -S "$BASEDIR/src/main/res" $RES \
  -I "$FW" -J "$TARGET/generated-sources/r" --output-text-symbols "$TARGET/rtxt" \
  -F "$TARGET/resources.ap_"
# library R classes: each library's own symbols (its R.txt; all symbols if it has none) with the app's ids
cat > "$TARGET/rtxt/rgen.awk" <<'AWK'
FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
{
  k = $2 " " $3
  if (!(k in val) || (k in seen)) next
  seen[k] = 1; t = $2
  if (!(t in body)) { order[++n] = t; body[t] = "" }
  if (jt[k] == "int[]") body[t] = body[t] "    public static int[] " $3 " = new int[] " val[k] ";\n"
  else body[t] = body[t] "    public static int " $3 " = " val[k] ";\n"
}
END {
  print "package " pkg ";"
  print "public final class R {"
  for (i = 1; i <= n; i++) { print "  public static final class " order[i] " {"; printf "%s", body[order[i]]; print "  }" }
  print "}"
}
AWK
rm -f "$TARGET"/rtxt/lib-*.txt
for e in $LIBS; do
  d=$(echo "$e" | cut -d= -f1); p=$(echo "$e" | cut -d= -f2)
  if [ -s "$d/R.txt" ]; then cat "$d/R.txt" >> "$TARGET/rtxt/lib-$p.txt"; else cat "$TARGET/rtxt/R.txt" >> "$TARGET/rtxt/lib-$p.txt"; fi
done
for p in $(echo "$PKGS" | tr ':' '\n' | sed '/^$/d' | sort -u); do
  out="$TARGET/generated-sources/r/$(echo "$p" | tr . /)/R.java"
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$p" -f "$TARGET/rtxt/rgen.awk" "$TARGET/rtxt/R.txt" "$TARGET/rtxt/lib-$p.txt" > "$out"
done
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=$TARGET/assets
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PKG
EOF

#!/usr/bin/env bash
# android-res.sh - Android resource step for a plain-Maven build (no Gradle, no Android SDK).
# Run by exec-maven-plugin in generate-sources. Needs Debian packages: aapt android-framework-res
# (plus unzip and perl, which the base image has).
#
#  1. unzips every AAR of the build; classes.jar (+ libs/*.jar) go into target/classes
#     (test-only AARs such as androidx.test:monitor into target/test-classes);
#  2. copies app + AAR res/ dirs and rewrites the few AAPT2-only constructs AAPT1 rejects;
#  3. builds a tiny "android" stub package holding the public framework symbols of
#     API 30..35 (ids read from android-all's android.R) that framework-res 29 lacks;
#  4. aapt package: resource apk + R.java for the app and every library package;
#     R classes are compiled straight into target/classes;
#  5. swaps the attr type (0x01, the only place AAPT1 puts it) with type 0x03 in the table, the compiled
#     XML and R, so that attrs pinned in public.xml at 0x7f03xxxx keep those ids;
#  6. writes com/android/tools/test_config.properties for Robolectric.
#
# usage: android-res.sh BASEDIR BUILDDIR AAR_MAIN_LIST AAR_TEST_LIST ANDROID_ALL_JAR JAVA_HOME
set -euo pipefail
BASE=$1; OUT=$2; MAIN_LIST=$3; TEST_LIST=$4; ANDROID_ALL=$5; JHOME=$6
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APPRES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
W=$OUT/android
GEN=$OUT/generated-sources/r
CLASSES=$OUT/classes
TESTCLASSES=$OUT/test-classes

command -v "$AAPT" >/dev/null || { echo "ERROR: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "ERROR: $FW missing (apt-get install android-framework-res)" >&2; exit 1; }
[ -f "$ANDROID_ALL" ] || { echo "ERROR: android-all jar not found: $ANDROID_ALL" >&2; exit 1; }
PKG=$(perl -0ne 'print $1 if /<manifest\b[^>]*?\bpackage="([^"]+)"/s' "$MANIFEST")
[ -n "$PKG" ] || { echo "ERROR: no package= in $MANIFEST" >&2; exit 1; }

# ---- up-to-date check: same AAR lists, no input newer than the last run, outputs present
mkdir -p "$W"
if [ -f "$W/.stamp" ] && [ -f "$CLASSES/${PKG//.//}/R.class" ] && [ -f "$W/resources.ap_" ] \
   && [ -f "$TESTCLASSES/com/android/tools/test_config.properties" ] \
   && cmp -s "$MAIN_LIST" "$W/aar-main.prev" && cmp -s "$TEST_LIST" "$W/aar-test.prev" \
   && [ -z "$(find "$0" "$BASE/pom.xml" "$MANIFEST" "$APPRES" $( [ -d "$ASSETS" ] && echo "$ASSETS") -newer "$W/.stamp" 2>/dev/null | head -1)" ]; then
  echo "[android-res] up to date"; exit 0
fi
# full rebuild: also drop stale library classes and javac's incremental state (javac inlines R ids);
# kotlinc/javac run after this step in the same build and refill target/classes.
rm -rf "$W/aar" "$W/res" "$W/supp" "$W/r35" "$GEN" "$W/.stamp" "$CLASSES" "$TESTCLASSES" "$OUT/maven-status/maven-compiler-plugin"
mkdir -p "$W/aar" "$W/res" "$W/supp/res/values" "$GEN" "$CLASSES" "$TESTCLASSES"

# ---- 1. AARs (lists come from dependency:build-classpath, ':'-separated, in pom order)
IFS=: read -r -a MAIN_AARS <<< "$(tr -d '\n' < "$MAIN_LIST")"
IFS=: read -r -a TEST_AARS <<< "$(tr -d '\n' < "$TEST_LIST")"
RES_ARGS=(-S "$W/res/0000-app")
EXTRA_PKGS=()
n=0
for aar in "${MAIN_AARS[@]}"; do
  [ -n "$aar" ] || continue
  n=$((n+1)); name=$(printf '%04d-%s' "$n" "$(basename "$aar" .aar)"); d=$W/aar/$name
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$CLASSES"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$W/res/$name"; RES_ARGS+=(-S "$W/res/$name"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(perl -0ne 'print $1 if /<manifest\b[^>]*?\bpackage="([^"]+)"/s' "$d/AndroidManifest.xml")
    [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA_PKGS+=("$p")
  fi
done
for aar in "${TEST_AARS[@]}"; do       # test-scoped AARs (e.g. androidx.test:monitor): classes only
  [ -n "$aar" ] || continue
  case ":$(tr -d '\n' < "$MAIN_LIST"):" in *":$aar:"*) continue;; esac
  d=$W/aar/test-$(basename "$aar" .aar); mkdir -p "$d"
  unzip -q -o "$aar" classes.jar 'libs/*' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$TESTCLASSES"; done
done
rm -f "$CLASSES/META-INF/MANIFEST.MF" "$TESTCLASSES/META-INF/MANIFEST.MF"

# ---- 2. app res + AAPT1 compatibility rewrites
cp -r "$APPRES" "$W/res/0000-app"
# res/navigation is unknown to AAPT1: such graphs become res/xml (R.navigation is re-added below)
NAVS=""
for nd in "$W"/res/*/navigation*; do
  [ -d "$nd" ] || continue
  xd=$(dirname "$nd")/xml${nd##*/navigation}; mkdir -p "$xd"
  for f in "$nd"/*.xml; do NAVS="$NAVS $(basename "$f" .xml)"; mv "$f" "$xd/"; done
  rmdir "$nd"
done
find "$W/res" -name '*.xml' -not -path '*/raw*/*' > "$W/res-files.txt"
perl -e '
  my (%macro, %text); chomp(my @files = do { open my $l, "<", $ARGV[0] or die; <$l> });
  for my $f (@files) { local $/; open my $h, "<", $f or die "$f: $!"; $text{$f} = <$h>; close $h;
    while ($text{$f} =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}sg) { $macro{$1} = $2 =~ s/^\s+|\s+$//gr } }
  for my $f (@files) {
    my $t = $text{$f}; my $values = ($f =~ m{/values[^/]*/[^/]+$});
    $t =~ s{<macro\s+name="[^"]+"\s*>.*?</macro>}{}sg;                              # aapt2 <macro>
    for (1..5) { last unless $t =~ s{\@macro/([\w.]+)}{exists $macro{$1} ? $macro{$1} : "\@macro/$1"}ge }
    if ($values) {
      $t =~ s{<id\s+name="([^"]+)"\s*(?:/>|>\s*</id>)}{<item type="id" name="$1"/>}g;  # <id name=..>
      $t =~ s{<attr\b([^>]*?)/>}{ my $a = $1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; "<attr$a/>" }ge; # android: attr re-declared with format
      $t =~ s{<dimen\s+name="([^"]+)"\s*>([^<]*%)\s*</dimen>}{<item name="$1" type="dimen">$2</item>}g; # 30% dimen
      $t =~ s{(<public\b[^>]*?type="attr"[^>]*?id="0x7f)([0-9a-fA-F]{2})}{ $2 eq "01" ? "$1$2" :  # aapt1 aborts ("First type is not attr!")
        do { print STDERR "[android-res] WARNING: $f: public attr id 0x7f$2.... moved to type 0x01 (AAPT1 needs attr first)\n"; "${1}01" } }ge;
    } else {
      $t =~ s{"\@id/}{"\@+id/}g;                                                        # forward id refs
    }
    $t =~ s{\@navigation/}{\@xml/}g;
    if ($t ne $text{$f}) { open my $h, ">", $f or die; print $h $t; close $h }
  }' "$W/res-files.txt"

# ---- 3. stub "android" package: public API 30..35 symbols missing from framework-res 29
unzip -q -o "$ANDROID_ALL" 'android/R$*.class' -d "$W/r35"
CLS=(); for c in "$W"/r35/android/R\$*.class; do b=$(basename "$c" .class); [ "$b" = 'R$styleable' ] || CLS+=("android.$b"); done
"$JHOME/bin/javap" -constants -cp "$W/r35" "${CLS[@]}" > "$W/r35/android-R.txt"
"$AAPT" dump resources "$FW" 2>/dev/null | grep 'spec resource' > "$W/r35/fw.txt" || true
perl -e '
  my ($rtxt, $fw, $dir) = @ARGV; my (%have, @pub, @def);
  open my $h, "<", $fw or die; while (<$h>) { $have{"$1/$2"} = 1 if m{ android:(\w+)/([^:\s]+):} } close $h;
  my %tpl = (attr => q{<attr name="%s"/>}, color => q{<color name="%s">#00000000</color>},
    string => q{<string name="%s">""</string>}, id => q{<item type="id" name="%s"/>},
    bool => q{<bool name="%s">false</bool>}, dimen => q{<dimen name="%s">0dp</dimen>},
    integer => q{<integer name="%s">0</integer>}, array => q{<array name="%s"/>},
    drawable => q{<drawable name="%s">#00000000</drawable>}, style => q{<style name="%s"/>},
    fraction => q{<item type="fraction" name="%s">0%%</item>});
  my $type; open $h, "<", $rtxt or die;
  while (<$h>) {
    if (/class android\.R\$(\w+)/) { $type = $1; next }
    next unless /public static final int (\w+) = (-?\d+);/ && exists $tpl{$type};
    my ($n, $id) = ($1, $2 & 0xffffffff); $n =~ tr/_/./ if $type eq "style";
    next if $have{"$type/$n"};
    push @pub, sprintf(q{<public type="%s" name="%s" id="0x%08x"/>}, $type, $n, $id);
    push @def, sprintf($tpl{$type}, $n);
  }
  for (["public.xml", \@pub], ["defs.xml", \@def]) { open my $o, ">", "$dir/res/values/$_->[0]" or die;
    print $o "<resources>\n", join("\n", @{$_->[1]}), "\n</resources>\n"; close $o }
  print STDERR "[android-res] framework stub: ", scalar(@pub), " symbols\n";
' "$W/r35/android-R.txt" "$W/r35/fw.txt" "$W/supp"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/supp/AndroidManifest.xml"
"$AAPT" package -f -x -M "$W/supp/AndroidManifest.xml" -S "$W/supp/res" -F "$W/supp/android-stub.apk"

# ---- 4a. merged manifest: app manifest + the <application> children and permissions of every AAR
#      (same tag+name: children are merged; tools:node="remove" honoured; ${applicationId} filled in).
#      Robolectric reads the package info from the manifest compiled into the resource apk.
LIB_MANIFESTS=(); for d in "$W"/aar/[0-9]*; do [ -f "$d/AndroidManifest.xml" ] && LIB_MANIFESTS+=("$d/AndroidManifest.xml"); done
perl -e '
  my ($appf, $pkg, $outf, @libs) = @ARGV;
  sub slurp { local $/; open my $h, "<", $_[0] or die "$_[0]: $!"; my $t = <$h>; $t =~ s/<!--.*?-->//sg; $t }
  my $ELEM = qr{<([\w:.-]+)\b((?:[^>"]|"[^"]*")*?)(?:/>|>(.*?)</\1\s*>)}s;
  sub attr { $_[0] =~ /\b$_[1]="([^"]*)"/ ? $1 : "" }
  sub parts { my @r; while ($_[0] =~ /$ELEM/g) { push @r, [$1, $&] } @r }
  my $app = slurp($appf); $app =~ s/\$\{applicationId\}/$pkg/g;
  $app =~ s{<application\b((?:[^>"]|"[^"]*")*?)/>}{<application$1></application>}s;
  $app =~ m{^(.*?<application\b(?:[^>"]|"[^"]*")*?>)(.*)(</application>.*)$}s or die "no <application> in $appf";
  my ($head, $body, $tail) = ($1, $2, $3);
  my (@order, %el);
  for my $p (parts($body)) { my $k = "$p->[0]|" . attr($p->[1], "android:name"); push @order, $k unless exists $el{$k}; $el{$k} = $p->[1] }
  my %perm; $perm{"$1|$2"} = 1 while $head =~ /<(uses-permission(?:-sdk-23)?|permission)\b[^>]*?android:name="([^"]+)"/g;
  my $newperms = "";
  for my $lf (@libs) {
    my $t = slurp($lf); my ($lp) = $t =~ /<manifest\b[^>]*?\bpackage="([^"]+)"/s; $lp //= "";
    $t =~ s/\$\{applicationId\}/$pkg/g;
    $t =~ s{(android:name=")\.}{$1$lp.}g;
    my ($pre) = $t =~ m{^(.*?)(?:<application\b|$)}s;
    while ($pre =~ m{<(uses-permission(?:-sdk-23)?|permission)\b[^>]*?android:name="([^"]+)"[^>]*?(?:/>|>.*?</\1\s*>)}sg) {
      $newperms .= "    $&\n" unless $perm{"$1|$2"}++ }
    next unless $t =~ m{<application\b(?:[^>"]|"[^"]*")*?>(.*)</application>}s;
    my $lapp = $1;
    for my $p (parts($lapp)) {
      my $k = "$p->[0]|" . attr($p->[1], "android:name");
      if (!exists $el{$k}) { push @order, $k; $el{$k} = $p->[1]; next }
      next if $el{$k} =~ /^<[^>]*tools:node="replace"/;
      my ($inner) = $p->[1] =~ m{^<[^>]*?>(.*)</[\w:.-]+\s*>$}s or next;
      for my $c (parts($inner)) {
        my $cn = attr($c->[1], "android:name");
        next if $cn ne "" && $el{$k} =~ /<\Q$c->[0]\E\b[^>]*android:name="\Q$cn\E"/;
        next if $cn eq "" && index($el{$k}, $c->[1]) >= 0;
        $el{$k} =~ s{^(<[^>]*?)\s*/>$}{$1></$p->[0]>}s;
        $el{$k} =~ s{(</[\w:.-]+\s*>)$}{    $c->[1]\n        $1}s;
      }
    }
  }
  my $out = $head . "\n" . join("\n", map { "        $el{$_}" } @order) . "\n    " . $tail;
  $out =~ s{(<application\b)}{$newperms    $1}s if $newperms ne "";
  1 while $out =~ s{<([\w:.-]+)\b(?:[^>"]|"[^"]*")*?tools:node="remove"(?:[^>"]|"[^"]*")*?(?:/>|>.*?</\1\s*>)}{}s;
  $out =~ s{\s+tools:[\w-]+="[^"]*"}{}g;
  open my $o, ">", $outf or die; print $o $out; close $o;
' "$MANIFEST" "$PKG" "$W/AndroidManifest.xml" "${LIB_MANIFESTS[@]}"

# ---- 4b. aapt package (app res first = highest priority; AAR res are overlays)
EXTRA=$(printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u | paste -sd: -)
ASSET_ARGS=(); [ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
if ! "$AAPT" package -f -m --auto-add-overlay --no-version-vectors -M "$W/AndroidManifest.xml" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
      -I "$FW" -I "$W/supp/android-stub.apk" -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
      --output-text-symbols "$W" -F "$W/resources.ap_" > "$W/aapt.log" 2>&1; then
  grep -v 'is beyond type entryCount' "$W/aapt.log" >&2; echo "ERROR: aapt package failed" >&2; exit 1
fi
if [ -n "$NAVS" ]; then   # give R.navigation back to code written for AAPT2
  NAVCLS="public static final class navigation {"
  for nv in $NAVS; do id=$(awk -v n="$nv" '$2=="xml" && $3==n {print $4}' "$W/R.txt"); NAVCLS="$NAVCLS public static final int $nv=$id;"; done
  NAVCLS="$NAVCLS }"
  find "$GEN" -name R.java -print0 | xargs -0 perl -0777 -i -pe "s/\}\s*\z/    $NAVCLS\n}\n/"
fi
# ---- 4c. attr type 0x01 <-> type 0x03 (code reads attrs by their fixed ids 0x7f03....)
find "$GEN" -name R.java -print0 | xargs -0 perl -i -pe 's/0x7f0([13])/"0x7f0".(4-$1)/ge'
python3 - "$W/resources.ap_" <<'PY'
import struct, sys, zipfile
def sw(v): return v ^ 0x00020000 if v >> 16 in (0x7f01, 0x7f03) else v
def val(b, o):  # Res_value at o: size u16, res0 u8, dataType u8, data u32
    if b[o + 3] in (1, 2, 7, 8): struct.pack_into("<I", b, o + 4, sw(struct.unpack_from("<I", b, o + 4)[0]))
def chunks(b, o, end):
    while o < end:
        t, h, n = struct.unpack_from("<HHI", b, o); yield o, t, h, n; o += n
def arsc(b):
    _, h, n = struct.unpack_from("<HHI", b, 0)
    for po, t, ph, pn in chunks(b, h, n):
        if t != 0x200: continue
        ts = po + struct.unpack_from("<I", b, po + 268)[0]        # type string pool: swap names 0 and 2
        sh = struct.unpack_from("<H", b, ts + 2)[0]
        a, c = struct.unpack_from("<I", b, ts + sh)[0], struct.unpack_from("<I", b, ts + sh + 8)[0]
        struct.pack_into("<I", b, ts + sh, c); struct.pack_into("<I", b, ts + sh + 8, a)
        for o, t, h, n in chunks(b, po + ph, po + pn):
            if t not in (0x201, 0x202): continue
            if b[o + 8] in (1, 3): b[o + 8] ^= 2
            if t != 0x201: continue
            cnt, start = struct.unpack_from("<II", b, o + 12)
            for i in range(cnt):
                off = struct.unpack_from("<I", b, o + h + 4 * i)[0]
                if off == 0xffffffff: continue
                e = o + start + off; es, flags = struct.unpack_from("<HH", b, e)
                if not flags & 1: val(b, e + es); continue
                struct.pack_into("<I", b, e + 8, sw(struct.unpack_from("<I", b, e + 8)[0]))
                for k in range(struct.unpack_from("<I", b, e + 12)[0]):
                    m = e + es + 12 * k
                    struct.pack_into("<I", b, m, sw(struct.unpack_from("<I", b, m)[0])); val(b, m + 4)
def xml(b):
    for o, t, h, n in chunks(b, 8, len(b)):
        if t == 0x180:
            for k in range(o + h, o + n, 4): struct.pack_into("<I", b, k, sw(struct.unpack_from("<I", b, k)[0]))
        elif t == 0x102:
            st, sz, cnt = struct.unpack_from("<HHH", b, o + h + 8)
            for k in range(cnt): val(b, o + h + st + k * sz + 12)
        elif t == 0x104: val(b, o + h + 4)
src = sys.argv[1]; zin = zipfile.ZipFile(src); items = [(i, bytearray(zin.read(i))) for i in zin.infolist()]; zin.close()
with zipfile.ZipFile(src, "w") as zout:
    for info, b in items:
        if info.filename == "resources.arsc": arsc(b)
        elif b[:4] == b"\x03\x00\x08\x00": xml(b)
        zout.writestr(info, bytes(b))
PY
find "$GEN" -name R.java > "$W/r-sources.txt"
"$JHOME/bin/javac" -nowarn -encoding UTF-8 -d "$CLASSES" @"$W/r-sources.txt"

# ---- 6. Robolectric build-system config (binary resources)
mkdir -p "$TESTCLASSES/com/android/tools"
cat > "$TESTCLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$W/AndroidManifest.xml
android_resource_apk=$W/resources.ap_
android_custom_package=$PKG
EOF
cp "$MAIN_LIST" "$W/aar-main.prev"; cp "$TEST_LIST" "$W/aar-test.prev"; touch "$W/.stamp"
echo "[android-res] ${#MAIN_AARS[@]} AARs, R for $PKG + $(printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u | wc -l) library packages, $W/resources.ap_"

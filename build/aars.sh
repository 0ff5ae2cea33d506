#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to $1/aars, puts their classes on the class path
# and has Debian's aapt make R (for the app and for each library package) and the resource APK for Robolectric.
set -euo pipefail
out=$1
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=() packages=()
for aar in "$out"/aars/*.aar; do
	dir="$out/aar/$(basename "$aar" .aar)"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
		# androidx.test classes serve the tests (Robolectric) only
		case $(basename "$aar") in androidx.test.*) dest="$out/test-classes" ;; *) dest="$out/classes" ;; esac
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$dest"
	fi
	case $(basename "$aar") in androidx.test.*) continue ;; esac
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
# the test assets go into the resource APK too: that APK serves only the Robolectric tests
[ -d "$top/src/test/assets" ] && res+=(-A "$top/src/test/assets")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
	-F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.fenvetor.canadaradioaceh
PROPS

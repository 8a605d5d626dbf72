# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes,
# and links the resources with aapt: target/resources.ap_ and the libraries' R classes.
set -e
cd target/aar
res=() pkgs=()
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d ../classes
  [ -d "$dir/res" ] && res+=(-S "target/aar/$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
cd ../..
extra=$(IFS=:; echo "${pkgs[*]:1}")
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J target/generated-sources/r -F target/resources.ap_ --custom-package "${pkgs[0]}" --extra-packages "$extra"

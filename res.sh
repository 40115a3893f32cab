# Unpacks the AndroidX AARs: their classes go onto the class path, their res/ is packed with the app's by Debian's aapt
# into target/app.apk; R classes for the library packages land in target/gen (the app keeps its committed R.java).
set -e
cd target; rm -rf lib gen; mkdir -p lib gen classes
res=(); pk=()
for a in aar/*.aar; do
  d=lib/$(basename $a .aar); unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res+=(-S $d/res) && find $d/res -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  [ -s $d/R.txt ] && pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages $(IFS=:; echo "${pk[*]}") -F app.apk
rm gen/com/valrorex/rayatrack/R.java

# Unpacks the AndroidX libraries into target/classes; aapt builds R and target/app.ap_.
set -e
mkdir -p target/gen && cd target
X=androidx; C=$X.compose; L=$X.lifecycle:lifecycle
[ -d aar ] || for d in $C.{material:material{,-ripple},animation:animation{,-core},foundation:foundation{,-layout},runtime:runtime{,-saveable},ui:ui{,-geometry,-graphics,-text,-unit,-util}}-android:1.7.6:aar \
  $X.activity:activity{,-compose}:1.9.3:aar $L-{runtime,runtime-compose,viewmodel,viewmodel-compose}-android:2.8.7:aar \
  $L-viewmodel-savedstate:2.8.7:aar $X.savedstate:savedstate:1.2.1:aar $X.core:core{,-ktx}:1.13.1:aar $X.emoji2:emoji2:1.3.0:aar \
  $X.customview:customview-poolingcontainer:1.0.0:aar $X.arch.core:core-runtime:2.2.0:aar $X.test:monitor:1.8.0:aar \
  $X.arch.core:core-common:2.2.0 $X.collection:collection-jvm:1.4.4 $L-common-jvm:2.8.7 \
  org.jetbrains.kotlinx:kotlinx-coroutines-{android,core-jvm}:1.8.1; do
  mvn -q dependency:copy -Dartifact=$d -DoutputDirectory=aar
done
for f in aar/*.aar; do unzip -qo $f -d ${f%.aar}; done
for f in aar/*.jar aar/*/classes.jar; do unzip -qo $f -d classes; done
sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' aar/*/res/values/values.xml
for d in aar/*/res; do S="$S -S $d"; P="$P:$(grep -o 'package="[^"]*' $d/../AndroidManifest.xml | cut -c10-)"; done
aapt package -f -m -J gen -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  --auto-add-overlay $S --extra-packages ${P:1} -F app.ap_
javac -d classes $(find gen -name R.java)

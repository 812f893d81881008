#!/usr/bin/env bash
# Starts SonarQube 9.9.8 LTS with every plugin built in this project, in the foreground.
# Build first (mvn -B package -DskipTests). Run from the project root: ./start-sonarqube.sh
# SonarQube lives in target/sonarqube-9.9.8.100196; it is fetched through Maven on the first start.
set -euo pipefail
cd "$(dirname "$0")"
version=9.9.8.100196
home="$PWD/target/sonarqube-$version"

if [ ! -d "$home" ]; then
  mkdir -p target
  mvn -q -B dependency:copy -Dartifact="org.sonarsource.sonarqube:sonar-application:$version:zip" -DoutputDirectory=target
  (cd target && unzip -q "sonar-application-$version.zip")
  cat >> "$home/conf/sonar.properties" <<PROPS
sonar.es.bootstrap.checks.disable=true
sonar.web.host=127.0.0.1
sonar.search.host=127.0.0.1
PROPS
fi

# the plugins: every jar built here whose manifest names a plugin key
rm -f "$home"/extensions/plugins/zalrolin-*.jar
for jar in 0*/target/*.jar; do
  if unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | grep -q '^Plugin-Key:'; then
    cp "$jar" "$home/extensions/plugins/"
  fi
done
ls "$home/extensions/plugins"

# Elasticsearch refuses to run as root
if [ "$(id -u)" = 0 ]; then
  id sonarqube >/dev/null 2>&1 || useradd --system --no-create-home --shell /bin/bash sonarqube
  chown -R sonarqube "$home"
  exec su sonarqube -s /bin/bash -c "cd '$home' && exec java -jar lib/sonar-application-$version.jar"
fi
cd "$home" && exec java -jar "lib/sonar-application-$version.jar"

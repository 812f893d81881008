#!/bin/sh
# Stand-in update center for the Universal Plugin Manager (023_upm): serves update-center.properties,
# sonarqube-update-center.properties and this project's built plugin jars on http://127.0.0.1:8765/
# with python3 -m http.server. Each jar found under <repo>/0*/target*/ (or in the folders given as
# arguments) is copied as <Plugin-Key>-<Plugin-Version>.jar, the names update-center.properties uses.
# Usage: stubs/update-center/serve.sh [jar folder...]   (stop it with Ctrl-C)
set -e
here=$(cd "$(dirname "$0")" && pwd)
repo=$(cd "$here/../.." && pwd)
www=${UPM_STUB_DIR:-/tmp/upm-update-center}
mkdir -p "$www"
cp "$here/update-center.properties" "$here/sonarqube-update-center.properties" "$www/"
if [ $# -eq 0 ]; then set -- "$repo"/0*/target*; fi
python3 - "$www" "$@" <<'PY'
import glob, os, shutil, sys, zipfile
www = sys.argv[1]
for folder in sys.argv[2:]:
    for jar in glob.glob(os.path.join(folder, "*.jar")):
        try:
            text = zipfile.ZipFile(jar).read("META-INF/MANIFEST.MF").decode("utf-8")
        except (KeyError, zipfile.BadZipFile):
            continue
        attrs = dict(l.split(": ", 1) for l in text.replace("\r\n ", "").replace("\n ", "").splitlines() if ": " in l)
        if "Plugin-Key" in attrs and "Plugin-Version" in attrs:
            name = attrs["Plugin-Key"] + "-" + attrs["Plugin-Version"] + ".jar"
            shutil.copyfile(jar, os.path.join(www, name))
            print("serving", name, "from", jar)
PY
exec python3 -m http.server 8765 --bind 127.0.0.1 --directory "$www"

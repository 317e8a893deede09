#!/usr/bin/env bash
# Stand-in for the vendor's update server: serves devices.json, systemmcu.json and Language.zip
# (made now from the project's language/ folder, its entries under language/) over HTTP on this
# machine, through python3's http.server. Usage: stubs/update-server/serve.sh [port], default 8000.
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-8000}
out=$(mktemp -d)
cp "$here/devices.json" "$here/systemmcu.json" "$out/"
cd "$here/../.."
python3 -c "import glob, sys, zipfile; z = zipfile.ZipFile(sys.argv[1], 'w'); [z.write(f) for f in glob.glob('language/*')]; z.close()" "$out/Language.zip"
echo "Update server stand-in on http://127.0.0.1:$port"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$out"

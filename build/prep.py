#!/usr/bin/env python3
"""Maven's generate-sources step (see pom.xml): fetches the AARs and jars of build/aars-*.txt
(group:artifact:version:type, no transitive resolution), unpacks their classes onto target/classes
(test ones onto target/test-classes), and packs the app's and the libraries' resources with aapt
into target/android/resources.ap_, compiling the libraries' R classes. Argument: the local repo."""
import io
import os
import re
import subprocess
import sys
import zipfile

REPO, T = sys.argv[1], "target"
POM = """<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>{0}</artifactId>
<version>1</version><packaging>pom</packaging><dependencies>{1}</dependencies></project>"""
DEP = ("<dependency><groupId>{}</groupId><artifactId>{}</artifactId><version>{}</version>"
       "<type>{}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
       "</exclusion></exclusions></dependency>")


def fetch(kind):
    out = os.path.abspath(f"{T}/aar/{kind}")
    deps = []
    for line in open(f"build/aars-{kind}.txt"):
        group, artifact, version, packaging = line.strip().split(":")
        deps.append(DEP.format(group, artifact, version, packaging or "jar"))
    pom = f"{T}/aar/{kind}.pom"
    os.makedirs(out, exist_ok=True)
    with open(pom, "w") as f:
        f.write(POM.format(kind, "".join(deps)))
    subprocess.run(["mvn", "-q", "-B", "-f", pom, f"-Dmaven.repo.local={REPO}",
                    "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
                    f"-DoutputDirectory={out}"], check=True)
    return out


def fix_values(data):
    data = re.sub(rb'<attr name="android:lStar"\s*/>', b'<attr name="android_lStar" format="float"/>', data)
    return re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', data)


def unpack(kind, classes, res_dirs, packages):
    folder, done = f"{T}/aar/{kind}", f"{T}/aar/{kind}.done"
    fresh = not os.path.exists(done)
    if fresh:
        fetch(kind)
    for name in sorted(os.listdir(folder)):
        archive = zipfile.ZipFile(os.path.join(folder, name))
        if name.endswith(".jar"):
            if fresh:
                archive.extractall(classes)
            continue
        res = f"{T}/aar-res/{name[:-4]}"
        for entry in archive.namelist() if fresh else []:
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                zipfile.ZipFile(io.BytesIO(archive.read(entry))).extractall(classes)
            elif entry.startswith("res/") and not entry.endswith("/"):
                data = archive.read(entry)
                if entry.startswith("res/values"):
                    data = fix_values(data)
                os.makedirs(os.path.dirname(f"{res}/{entry}"), exist_ok=True)
                with open(f"{res}/{entry}", "wb") as f:
                    f.write(data)
        if os.path.isdir(f"{res}/res"):
            res_dirs += ["-S", f"{res}/res"]
        if "R.txt" in archive.namelist() and archive.read("R.txt").strip():
            packages.append(re.search(rb'package="([^"]+)"', archive.read("AndroidManifest.xml")).group(1).decode())
    open(done, "w").close()


def main():
    res_dirs, packages = [], []
    unpack("main", f"{T}/classes", res_dirs, packages)
    unpack("test", f"{T}/test-classes", res_dirs, packages)
    gen = f"{T}/android/gen"
    os.makedirs(gen, exist_ok=True)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res", *res_dirs,
                    "-J", gen, "--extra-packages", ":".join(packages), "-F", f"{T}/android/resources.ap_"],
                   check=True)
    os.remove(f"{gen}/it/lordetia/echovisual/R.java")
    sources = [os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f.endswith(".java")]
    subprocess.run(["javac", "-nowarn", "-d", f"{T}/classes", *sources], check=True)


main()

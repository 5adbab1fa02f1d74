#!/usr/bin/env python3
"""Android resource step of the Maven build (no Android SDK here).

Unpacks the AARs that maven-dependency-plugin copied into target/aars/{main,test}: their classes go
to target/classes (test-only ones to target/test-classes). Rewrites each AAR's res/ to what Debian's
aapt v1 accepts, compiles them with 002_vr's manifest, res/ and assets/ against Debian's API 29
framework-res.apk into target/resources.ap_, writes quest.side.vr.R and one small R per library
package (from its R.txt, with the ids aapt gave) into the source folder, and writes the
test_config.properties that points Robolectric at the compiled resources.

usage: android-resources.py <project root> <target dir> <source dir for R>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP = "002_vr/src/main"
PACKAGE = "quest.side.vr"


def framework_names():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+)", out))


def unpack(aar, dest, classes):
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])


def skipped_folder(name):
    """Locale folders are not needed; -v30 and later need a newer aapt."""
    if re.search(r"-v(\d+)$", name) and int(re.search(r"-v(\d+)$", name).group(1)) >= 30:
        return True
    return re.match(r"^values-(?!night|land|port|sw|w\d|h\d|v\d|large|xlarge)[a-z]{2}(-r[A-Z]{2})?(-|$)", name) is not None or \
        re.match(r"^values-b\+", name) is not None


class Rewriter:
    def __init__(self, known):
        self.known = known
        self.attrs = {n.split("/", 1)[1] for n in known if n.startswith("attr/")}
        self.stub_attrs = set()

    def android_ref_ok(self, m):
        return m.group(2) + "/" + m.group(3) in self.known

    def values(self, text, macros):
        text = re.sub(r"<macro\s+name=\"[^\"]+\"\s*>.*?</macro>", "", text, flags=re.S)
        text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), "@null"), text)
        text = re.sub(r"<id\s+name=", "<item type=\"id\" name=", text)
        text = re.sub(r"<dimen\s+name=\"([^\"]+)\"\s*>\s*(-?[0-9.]+)%\s*</dimen>",
                      lambda m: "<item name=\"%s\" type=\"dimen\" format=\"float\">%s</item>" %
                      (m.group(1), float(m.group(2)) / 100), text)
        # Style items and references that name framework resources newer than API 29.
        text = re.sub(r"<item\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)",
                      lambda m: m.group(0) if m.group(1) in self.attrs else "", text, flags=re.S)
        text = re.sub(r"<item\s[^>]*>\s*\?(android:)?attr/([A-Za-z0-9_]+)\s*</item>",
                      lambda m: m.group(0), text)
        text = re.sub(r"<item\s+name=\"[^\"]+\"[^>]*>\s*[@?]android:(attr/)?([a-z]+)/([A-Za-z0-9_.]+)\s*</item>",
                      lambda m: m.group(0) if m.group(2) + "/" + m.group(3) in self.known else "", text)
        text = re.sub(r"<item\s+name=\"[^\"]+\"[^>]*>\s*\?android:attr/([A-Za-z0-9_]+)\s*</item>",
                      lambda m: m.group(0) if m.group(1) in self.attrs else "", text)
        text = re.sub(r"(<(?:color|drawable|item)\b[^>]*>)\s*@android:([a-z]+)/([A-Za-z0-9_.]+)\s*(</\w+>)",
                      lambda m: m.group(0) if m.group(2) + "/" + m.group(3) in self.known else "", text)
        text = re.sub(r"<declare-styleable\b.*?</declare-styleable>", self.styleable, text, flags=re.S)
        return text

    def styleable(self, m):
        seen = set()

        def attr(a):
            name = re.search(r"name=\"([^\"]+)\"", a.group(1)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            if name.startswith("android:") and name[8:] not in self.attrs:
                # Same R field name (Styleable_android_x) with an app attr that nothing sets.
                self.stub_attrs.add(name[8:])
                return "<attr name=\"android_%s\"/>" % name[8:]
            return "<attr name=\"%s\"/>" % name if name.startswith("android:") else a.group(0)
        return re.sub(r"<attr\b([^>]*?)(?:/>|>.*?</attr>)", attr, m.group(0), flags=re.S)

    def xml(self, text):
        text = re.sub(r"\s(android:([A-Za-z0-9_]+))=\"[^\"]*\"",
                      lambda m: m.group(0) if m.group(2) in self.attrs else "", text)
        text = re.sub(r"\s[a-zA-Z0-9_]+:?[a-zA-Z0-9_]*=\"[?@]android:(attr/)?([a-z]+)/([A-Za-z0-9_.]+)\"",
                      lambda m: m.group(0) if (m.group(2) + "/" + m.group(3) in self.known or m.group(1)) else "", text)
        text = text.replace("\"@id/", "\"@+id/")
        return text


def rewrite_res(src, dest, rw):
    macros = {}
    for folder in sorted(os.listdir(src)):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                t = open(os.path.join(src, folder, f), encoding="utf-8").read()
                for name, value in re.findall(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>", t, flags=re.S):
                    macros[name] = value.strip()
    for folder in sorted(os.listdir(src)):
        if skipped_folder(folder):
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(path, os.path.join(dest, folder, f))
                continue
            t = open(path, encoding="utf-8").read()
            if "aapt:attr" in t:
                # Inline resources need aapt2: these animated drawables become still, empty ones.
                t = "<selector xmlns:android=\"http://schemas.android.com/apk/res/android\"/>"
            t = rw.values(t, macros) if folder.startswith("values") else rw.xml(re.sub(
                r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), "@null"), t))
            open(os.path.join(dest, folder, f), "w", encoding="utf-8").write(t)


def symbols(path):
    out = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out


def write_r(package, wanted, app, dest):
    body = ["package %s;\n\npublic final class R {" % package]
    types = {}
    for (rtype, name), (jtype, value) in wanted.items():
        jtype, value = app.get((rtype, name), (jtype, value))
        types.setdefault(rtype, []).append("    public static %s %s = %s;" % (jtype, name, value.replace("{", "new int[]{")
                                                                                 if jtype == "int[]" else value))
    for rtype in sorted(types):
        body.append("  public static final class %s {" % rtype)
        body += sorted(types[rtype])
        body.append("  }")
    body.append("}\n")
    folder = os.path.join(dest, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write("\n".join(body))


def main():
    root, target, src_out = (os.path.abspath(a) for a in sys.argv[1:4])
    work = os.path.join(target, "aar")
    shutil.rmtree(work, ignore_errors=True)
    rw = Rewriter(framework_names())
    libs = []
    main_aars = set(os.listdir(os.path.join(target, "aars", "main")))
    for scope, classes in (("main", "classes"), ("test", "test-classes")):
        folder = os.path.join(target, "aars", scope)
        for aar in sorted(os.listdir(folder)):
            if scope == "test" and aar in main_aars:
                continue
            dest = os.path.join(work, aar[:-4])
            unpack(os.path.join(folder, aar), dest, os.path.join(target, classes))
            res = os.path.join(dest, "res")
            if scope == "main" and os.path.isdir(res) and os.listdir(res):
                rewrite_res(res, os.path.join(dest, "res-aapt"), rw)
            manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
            package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
            if os.path.isfile(os.path.join(dest, "R.txt")) and os.path.getsize(os.path.join(dest, "R.txt")):
                libs.append((package, os.path.join(dest, "R.txt"), os.path.join(dest, "res-aapt")))
    stubs = os.path.join(work, "stub-res", "values")
    os.makedirs(stubs)
    open(os.path.join(stubs, "attrs.xml"), "w").write(
        "<resources>\n%s</resources>\n" % "".join("  <attr name=\"android_%s\" format=\"string|reference|float|integer|boolean|color|dimension\"/>\n" % a
                                                  for a in sorted(rw.stub_attrs)))
    app_res = os.path.join(root, APP, "res")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(root, APP, "AndroidManifest.xml"), "-S", app_res]
    cmd += [a for _, _, res in libs if os.path.isdir(res) for a in ("-S", res)]
    cmd += ["-S", os.path.join(work, "stub-res"), "-I", FRAMEWORK, "-J", src_out,
            "--output-text-symbols", work, "-F", os.path.join(target, "resources.ap_")]
    assets = os.path.join(root, APP, "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    os.makedirs(src_out, exist_ok=True)
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stderr)
        sys.exit(result.returncode)
    app = symbols(os.path.join(work, "R.txt"))
    packages = {}
    for package, rtxt, _ in libs:
        packages.setdefault(package, {}).update(symbols(rtxt))
    for package, wanted in packages.items():
        if package != PACKAGE:
            write_r(package, wanted, app, src_out)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(root, APP, "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        if os.path.isdir(assets):
            f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=%s\n" % PACKAGE)


if __name__ == "__main__":
    main()

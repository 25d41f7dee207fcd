#!/usr/bin/env python3
"""Android steps of the Maven build (run by maven-antrun-plugin in generate-sources).

1. Explodes the classes of every library AAR (classes.jar, libs/*.jar) into target/classes (main scope) or
   target/test-classes (test scope): Maven puts no AAR on a class path.
2. Copies the app's res and every main-scope library's res, fixes what Debian's aapt v1 cannot read, and
   packages them into target/resources.ap_ (the resource apk Robolectric loads).
3. Writes the library R classes from aapt's R.txt into target/generated-sources/r, keeping the names of each
   AAR's own R.txt, and checks that the hand-written velsanix/mobile/R.java has aapt's ids.
4. Writes com/android/tools/test_config.properties, through which Robolectric finds the manifest and apk.
Usage: python3 build/android.py <target dir>
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target"))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_R = os.path.join(ROOT, "src/main/java/velsanix/mobile/R.java")
MAX_API = 29  # the framework-res.apk that aapt links against


def listing(folder):
    return sorted(f for f in os.listdir(folder) if f.endswith(".aar")) if os.path.isdir(folder) else []


def explode(aar, dest):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            tmp = os.path.join(TARGET, "aar", "tmp.jar")
            with open(tmp, "wb") as f:
                f.write(z.read(name))
            with zipfile.ZipFile(tmp) as j:
                for entry in j.namelist():
                    if entry.endswith("/") or entry.startswith("META-INF/MANIFEST") or entry.endswith("module-info.class"):
                        continue
                    path = os.path.join(dest, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as out:
                        out.write(j.read(entry))
            os.remove(tmp)


def api_level(folder_name):
    m = re.search(r"-v(\d+)$", folder_name)
    return int(m.group(1)) if m else 0


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')


def fix_values(text, macros, library):
    text = MACRO.sub("", text)
    if library:
        text = re.sub(r"<public [^>]*/>", "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr name="android:lStar"[^>]*/>', "", text)
    text = re.sub(r'<item name="android:lStar">[^<]*</item>', "", text)
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)

    # an attribute named twice in one styleable
    def dedupe(m):
        seen = set()

        def one(a):
            key = a.group(1)
            if key in seen:
                return ""
            seen.add(key)
            return a.group(0)
        return re.sub(r'<attr name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', one, m.group(0), flags=re.S)
    return re.sub(r"<declare-styleable .*?</declare-styleable>", dedupe, text, flags=re.S)


def fix_xml(text, macros):
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    text = re.sub(r'"@id/', '"@+id/', text)
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    return text


def copy_res(src, dest, navigation_aliases=None):
    library = navigation_aliases is None
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                if f.endswith(".xml"):
                    with open(os.path.join(src, folder, f), encoding="utf-8") as fh:
                        macros.update(dict(MACRO.findall(fh.read())))
    for folder in sorted(os.listdir(src)):
        if api_level(folder) > MAX_API:
            continue
        out_folder = "xml" if folder == "navigation" else folder
        os.makedirs(os.path.join(dest, out_folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            out_name = f
            if folder == "navigation":
                out_name = "navigation__" + f
                navigation_aliases.append(f[:-4])
            out = os.path.join(dest, out_folder, out_name)
            if not f.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            with open(path, encoding="utf-8") as fh:
                text = fh.read()
            text = fix_values(text, macros, library) if folder.startswith("values") else fix_xml(text, macros)
            with open(out, "w", encoding="utf-8") as fh:
                fh.write(text)


def aar_manifest_package(z):
    m = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8"))
    return m.group(1)


def read_r_txt(text):
    """(type, name) -> (java type, value) from an R.txt."""
    table = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_library_r(package, own, merged, out_dir):
    by_type = {}
    for (rtype, name), (jtype, value) in own.items():
        jtype, value = merged.get((rtype, name), (jtype, value))
        by_type.setdefault(rtype, []).append((name, jtype, value))
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for name, jtype, value in sorted(by_type[rtype]):
            if jtype == "int[]":
                value = "{" + value.strip().strip("{}").strip() + "}"
            lines.append("    public static %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(out_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines) + "\n")


def check_app_r(merged):
    with open(APP_R, encoding="utf-8") as fh:
        text = fh.read()
    wrong = []
    for cls, body in re.findall(r"public static final class (\w+) \{(.*?)\n  \}", text, flags=re.S):
        for name, value in re.findall(r"public static int (\w+) = (\d+);", body):
            have = merged.get((cls, name))
            if have is None or int(have[1], 16) != int(value):
                wrong.append("%s.%s=%s (resource table: %s)" % (cls, name, value, have and have[1]))
    if wrong:
        sys.exit("R.java and the resource table disagree (see res/values/public.xml):\n  " + "\n  ".join(wrong))


def main():
    aar_main = listing(os.path.join(TARGET, "aar/main"))
    aar_all = listing(os.path.join(TARGET, "aar/all"))
    aar_test = [a for a in aar_all if a not in aar_main]

    stamp = os.path.join(TARGET, "aar", "exploded.stamp")
    key = hashlib.sha1(("|".join(aar_main) + "#" + "|".join(aar_test)).encode()).hexdigest()
    if not os.path.exists(stamp) or open(stamp).read() != key:
        for a in aar_main:
            explode(os.path.join(TARGET, "aar/main", a), os.path.join(TARGET, "classes"))
        for a in aar_test:
            explode(os.path.join(TARGET, "aar/all", a), os.path.join(TARGET, "test-classes"))
        with open(stamp, "w") as fh:
            fh.write(key)

    res_root = os.path.join(TARGET, "res")
    shutil.rmtree(res_root, ignore_errors=True)
    aliases = []
    copy_res(APP_RES, os.path.join(res_root, "app"), aliases)
    if aliases:
        with open(os.path.join(res_root, "app", "values", "navigation_aliases.xml"), "w") as fh:
            fh.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for a in aliases:
                fh.write('    <item type="navigation" name="%s">@xml/navigation__%s</item>\n' % (a, a))
            fh.write("</resources>\n")
    libraries = {}  # package -> names of the AARs' own R.txt
    res_dirs = [os.path.join(res_root, "app")]
    for a in aar_main:
        with zipfile.ZipFile(os.path.join(TARGET, "aar/main", a)) as z:
            names = z.namelist()
            if "R.txt" in names:
                own = read_r_txt(z.read("R.txt").decode("utf-8"))
                if own:
                    libraries.setdefault(aar_manifest_package(z), {}).update(own)
            res_files = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if not res_files:
                continue
            raw = os.path.join(TARGET, "aar", "res-raw", a[:-4])
            shutil.rmtree(raw, ignore_errors=True)
            for n in res_files:
                z.extract(n, raw)
            dest = os.path.join(res_root, a[:-4])
            copy_res(os.path.join(raw, "res"), dest)
            res_dirs.append(dest)

    apk = os.path.join(TARGET, "resources.ap_")
    symbols = os.path.join(TARGET, "aapt-symbols")
    java_out = os.path.join(TARGET, "aapt-java")
    for d in (symbols, java_out):
        os.makedirs(d, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "--min-sdk-version", "26", "--target-sdk-version", "34",
           "-M", MANIFEST, "-I", FRAMEWORK, "-F", apk, "-J", java_out, "--output-text-symbols", symbols]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)

    with open(os.path.join(symbols, "R.txt"), encoding="utf-8") as fh:
        merged = read_r_txt(fh.read())
    check_app_r(merged)
    r_src = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_src, ignore_errors=True)
    for package, own in libraries.items():
        if package != "velsanix.mobile":
            write_library_r(package, own, merged, r_src)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as fh:
        fh.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=velsanix.mobile\n"
                 % (MANIFEST, apk))


if __name__ == "__main__":
    main()

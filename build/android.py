#!/usr/bin/env python3
"""Android build steps Maven has no plugin for, run in generate-sources:
AAR classes onto the class path, aapt for R and the resource apk Robolectric reads,
and the view-binding classes generated from the layouts."""
import os, re, subprocess, zipfile
import xml.etree.ElementTree as ET

T = "target"
MANIFEST = "src/main/AndroidManifest.xml"  # aapt builds from it and Robolectric runs it
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "{http://schemas.android.com/apk/res/android}"


def explode(aar_dir, classes_dir):
    """Unpacks each AAR, puts its jars' classes in classes_dir, returns {name: folder}."""
    out = {}
    for name in sorted(os.listdir(aar_dir)):
        folder = os.path.join(T, "aar-x", name[:-4])
        out[name] = folder
        if os.path.isdir(folder):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
            z.extractall(folder)
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF") or n.endswith(".kotlin_module")])
    return out


def fixed_res(folder):
    """A copy of an AAR's res/ that aapt v1 accepts."""
    src, dst = os.path.join(folder, "res"), os.path.join(folder, "res-fixed")
    if not os.path.isdir(src) or os.path.isdir(dst):
        return dst if os.path.isdir(src) else None
    for root, _, files in os.walk(src):
        target = os.path.join(dst, os.path.relpath(root, src))
        os.makedirs(target, exist_ok=True)
        for f in files:
            data = open(os.path.join(root, f), "rb").read()
            if f.endswith(".xml"):
                text = data.decode("utf-8")
                if os.path.basename(root).startswith("values"):
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            open(os.path.join(target, f), "wb").write(data)
    return dst


def lstar_apk():
    """android:lStar (API 31) is missing from the API 29 framework aapt knows."""
    apk = os.path.join(T, "lstar", "lstar.apk")
    if os.path.exists(apk):
        return apk
    values = os.path.join(T, "lstar", "res", "values")
    os.makedirs(values, exist_ok=True)
    open(os.path.join(T, "lstar", "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    open(os.path.join(values, "public.xml"), "w").write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x01010647"/></resources>')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(T, "lstar", "AndroidManifest.xml"),
                    "-S", os.path.join(T, "lstar", "res"), "-F", apk], check=True,
                   stderr=subprocess.DEVNULL)
    return apk


def aapt(folders):
    gen = os.path.join(T, "generated-sources", "r")
    res_dirs, packages = [], []
    for folder in folders:
        res = fixed_res(folder)
        rtxt = os.path.join(folder, "R.txt")
        if res:
            res_dirs += ["-S", res]
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            manifest = open(os.path.join(folder, "AndroidManifest.xml")).read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", MANIFEST, "-S", "src/main/res", *res_dirs,
           "-I", FRAMEWORK, "-I", lstar_apk(), "--extra-packages", ":".join(packages),
           "-J", gen, "-F", os.path.join(T, "resources.ap_")]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    os.makedirs(gen, exist_ok=True)
    subprocess.run(cmd, check=True)
    sources = [os.path.join(r, f) for r, _, fs in os.walk(gen) for f in fs if f.endswith(".java")]
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(T, "classes"), *sources], check=True)


def camel(name, upper=False):
    parts = name.split("_")
    text = parts[0] + "".join(p[:1].upper() + p[1:] for p in parts[1:])
    return text[:1].upper() + text[1:] if upper else text


def view_class(tag):
    if "." in tag:
        return tag
    if tag in ("View", "ViewStub", "SurfaceView", "TextureView"):
        return "android.view." + tag
    if tag == "WebView":
        return "android.webkit.WebView"
    return "android.widget." + tag


def bindings():
    """One ViewBinding class per layout, as the Android build would generate it."""
    out = os.path.join(T, "generated-sources", "binding", "com", "ralriren", "xqapp", "databinding")
    os.makedirs(out, exist_ok=True)
    layout_dir = "src/main/res/layout"
    for file in sorted(os.listdir(layout_dir)):
        root = ET.parse(os.path.join(layout_dir, file)).getroot()
        name = camel(file[:-4], True) + "Binding"
        root_type = view_class(root.tag)
        fields, binds = [], []
        for el in root.iter():
            vid = el.get(ANDROID + "id", "")
            if not vid.startswith("@+id/"):
                continue
            vid = vid[5:]
            field = camel(vid)
            if el.tag == "include":
                typ = camel(el.get("layout")[8:], True) + "Binding"
                value = f"{typ}.bind(root.findViewById(com.ralriren.xqapp.R.id.{vid}))"
            elif el is root:
                typ, value = root_type, f"({root_type}) root"
            else:
                typ = view_class(el.tag)
                value = f"root.findViewById(com.ralriren.xqapp.R.id.{vid})"
            fields.append(f"    public final {typ} {field};\n")
            binds.append(f"        this.{field} = {value};\n")
        open(os.path.join(out, name + ".java"), "w").write(f"""package com.ralriren.xqapp.databinding;

public final class {name} implements androidx.viewbinding.ViewBinding {{
    private final {root_type} rootView;
{"".join(fields)}
    private {name}(android.view.View root) {{
        this.rootView = ({root_type}) root;
{"".join(binds)}    }}

    @Override
    public {root_type} getRoot() {{
        return rootView;
    }}

    public static {name} inflate(android.view.LayoutInflater inflater) {{
        return inflate(inflater, null, false);
    }}

    public static {name} inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attach) {{
        return bind(inflater.inflate(com.ralriren.xqapp.R.layout.{file[:-4]}, parent, attach));
    }}

    public static {name} bind(android.view.View root) {{
        return new {name}(root);
    }}
}}
""")


def main():
    classes = os.path.join(T, "classes")
    test_classes = os.path.join(T, "test-classes")
    main_aars = explode(os.path.join(T, "aar", "main"), classes)
    test_only = {n: f for n, f in explode_test(main_aars, test_classes).items()}
    aapt(main_aars.values())
    bindings()
    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, "test_config.properties"), "w").write(
        "android_resource_apk=" + os.path.abspath(os.path.join(T, "resources.ap_")) + "\n"
        + "android_merged_manifest=" + os.path.abspath(MANIFEST) + "\n")
    return test_only


def explode_test(main_aars, test_classes):
    test_dir = os.path.join(T, "aar", "test")
    only = os.path.join(T, "aar", "test-only")
    os.makedirs(only, exist_ok=True)
    for name in os.listdir(test_dir) if os.path.isdir(test_dir) else []:
        if name not in main_aars and not os.path.exists(os.path.join(only, name)):
            os.link(os.path.join(test_dir, name), os.path.join(only, name))
    return explode(only, test_classes)


if __name__ == "__main__":
    main()

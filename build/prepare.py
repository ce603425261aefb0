#!/usr/bin/env python3
"""Run by Maven in generate-sources: unpacks the AARs (their classes into target/classes, Robolectric's
own test AARs into target/test-classes), runs aapt over the app's res and every AAR's res (R sources
and target/resources.ap_), writes Robolectric's test_config.properties, builds the stand-in native
library `tokens` with gcc, and makes the TLS certificate of the Vision stand-in with keytool."""
import glob
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
MAIN = os.path.join(ROOT, "src", "main")


def run(*cmd):
    subprocess.run(cmd, check=True)


def unpack_aars():
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, "aar", name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        test_only = name.startswith("androidx.test")
        dest = os.path.join(TARGET, "test-classes" if test_only else "classes")
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(dest)
        if test_only:
            continue
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        with open(os.path.join(out, "AndroidManifest.xml")) as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    return res_dirs, packages


def run_aapt(res_dirs, packages):
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(MAIN, "AndroidManifest.xml"),
           "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-S", os.path.join(MAIN, "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-A", os.path.join(MAIN, "assets"), "-J", gen,
            "--extra-packages", ":".join(packages), "-F", os.path.join(TARGET, "resources.ap_")]
    run(*cmd)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(MAIN, "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_custom_package=com.multi.translator\n")


def build_native():
    java_home = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    out = os.path.join(TARGET, "native")
    os.makedirs(out, exist_ok=True)
    run("gcc", "-shared", "-fPIC", "-O2",
        "-I" + os.path.join(java_home, "include"), "-I" + os.path.join(java_home, "include", "linux"),
        os.path.join(ROOT, "stubs", "native", "tokens.c"), "-o", os.path.join(out, "libtokens.so"))


def make_certificate():
    out = os.path.join(TARGET, "standin")
    server, trust, cert = (os.path.join(out, n) for n in ("server.p12", "trust.p12", "cert.der"))
    if os.path.exists(trust):
        return
    os.makedirs(out, exist_ok=True)
    common = ["-storetype", "PKCS12", "-storepass", "standin"]
    run("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=vision.googleapis.com", "-ext", "SAN=dns:vision.googleapis.com,dns:localhost",
        "-keystore", server, "-keypass", "standin", *common)
    run("keytool", "-exportcert", "-alias", "standin", "-keystore", server, "-file", cert, *common)
    run("keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cert, "-keystore", trust, *common)


if __name__ == "__main__":
    run_aapt(*unpack_aars())
    build_native()
    make_certificate()

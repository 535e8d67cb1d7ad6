#!/usr/bin/env python3
"""Build helper run by exec-maven-plugin in generate-sources.

Unzips the classes of the androidx AARs into target/classes (main) and target/test-classes (test), makes their
resources readable by aapt v1, runs aapt over the app's res plus the AARs' res, and checks the ids pinned in
public.xml against the committed R.java.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(base, 'target')
app_package = 'com.privonor.android.mobile'


def fail(message):
    sys.exit('android_res.py: ' + message)


def find_framework_res():
    path = os.environ.get('FRAMEWORK_RES')
    if path:
        return path
    try:
        out = subprocess.run(['dpkg', '-L', 'android-framework-res'], capture_output=True, text=True).stdout
        for line in out.splitlines():
            if line.endswith('framework-res.apk'):
                return line
    except OSError:
        pass
    return None


aapt = shutil.which('aapt')
framework_res = find_framework_res()
if not aapt or not framework_res or not os.path.isfile(framework_res):
    fail('aapt and framework-res.apk are required: apt-get install aapt android-framework-res '
         '(or set FRAMEWORK_RES to a framework-res.apk)')


def unzip_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if entry.is_dir() or entry.filename == 'META-INF/MANIFEST.MF':
                continue
            out = os.path.join(dest, entry.filename)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(entry))


def extract_aars(kind, classes_dir):
    extracted = []
    for aar in sorted(glob.glob(os.path.join(target, 'aar-files', kind, '*.aar'))):
        name = os.path.splitext(os.path.basename(aar))[0]
        dest = os.path.join(target, 'aar', kind, name)
        shutil.rmtree(dest, ignore_errors=True)
        os.makedirs(dest)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    unzip_jar(z.read(entry), classes_dir)
        extracted.append(dest)
    return extracted


def framework_attrs():
    out = subprocess.run([aapt, 'dump', 'resources', framework_res], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', out))


def fix_values(res_dir, known_attrs):
    for xml in glob.glob(os.path.join(res_dir, 'values*', '*.xml')):
        with open(xml, encoding='utf-8') as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)

        def local_attr(match):
            if match.group(1) in known_attrs:
                return match.group(0)
            return ('<attr name="android_%s" format="float|reference|color|dimension|integer|string|boolean|fraction"/>'
                    % match.group(1))

        fixed = re.sub(r'<attr name="android:(\w+)"\s*/>', local_attr, fixed)
        if fixed != text:
            with open(xml, 'w', encoding='utf-8') as f:
                f.write(fixed)


def manifest_package(aar_dir):
    with open(os.path.join(aar_dir, 'AndroidManifest.xml'), encoding='utf-8') as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


main_aars = extract_aars('main', os.path.join(target, 'classes'))
extract_aars('test', os.path.join(target, 'test-classes'))

known = framework_attrs()
res_dirs, packages = [], []
for aar in main_aars:
    res = os.path.join(aar, 'res')
    if os.path.isdir(res):
        fix_values(res, known)
        res_dirs.append(res)
    r_txt = os.path.join(aar, 'R.txt')
    if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
        pkg = manifest_package(aar)
        if pkg != app_package and pkg not in packages:
            packages.append(pkg)

app_res = os.path.join(target, 'aapt', 'app-res')
shutil.rmtree(app_res, ignore_errors=True)
shutil.copytree(os.path.join(base, 'src', 'main', 'res'), app_res)
gen = os.path.join(target, 'generated-sources', 'aapt')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)

cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay',
       '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), '-I', framework_res, '-S', app_res]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['--extra-packages', ':'.join(sorted(packages)), '-J', gen,
        '-F', os.path.join(target, 'aapt', 'resources.ap_')]
assets = os.path.join(base, 'src', 'main', 'assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
result = subprocess.run(cmd, capture_output=True, text=True)
if result.returncode != 0:
    fail('aapt failed:\n' + result.stdout + result.stderr)

# The committed R.java is the app's R: check every pinned id against it, then drop aapt's copy.
with open(os.path.join(base, 'src', 'main', 'res', 'values', 'public.xml'), encoding='utf-8') as f:
    pins = re.findall(r'<public type="(\w+)" name="(\w+)"\s+id="(0x[0-9a-fA-F]+)"', f.read())
with open(os.path.join(base, 'src', 'main', 'java', *app_package.split('.'), 'R.java'), encoding='utf-8') as f:
    committed = f.read()
for kind, name, pinned in pins:
    block = re.search(r'class %s \{(.*?)\n  \}' % kind, committed, re.S)
    value = block and re.search(r'\b%s = (\d+);' % name, block.group(1))
    if not value or int(value.group(1)) != int(pinned, 16):
        fail('public.xml pins %s/%s to %s, the committed R.java disagrees' % (kind, name, pinned))
os.remove(os.path.join(gen, *app_package.split('.'), 'R.java'))
print('android_res.py: %d AARs, %d resource folders, R for %d packages' % (len(main_aars), len(res_dirs), len(packages)))

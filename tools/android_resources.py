#!/usr/bin/env python3
"""The build's Android resource step (run by the pom at generate-sources).

Unpacks the classes of each AAR that Maven copied to target/aars (target/test-aars for
tests), compiles the libraries' res and src/main/res with Debian's aapt2 against
framework-res.apk (API 29), links them into target/android/resources.ap_ and writes R.java
for the app (all symbols) and for each library package (the symbols of its own R.txt).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
T = 'target'
WORK = os.path.join(T, 'android')
APP_PACKAGE = 'com.app.chromux'
LSTAR = 0x01010647
# libraries whose resources override the others' are linked last
LAST = ['appcompat-resources', 'appcompat', 'material', 'media3-ui']


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(f"{' '.join(cmd[:3])} failed:\n{r.stdout}{r.stderr}")


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with z.open(name) as j, zipfile.ZipFile(j) as jar:
                    jar.extractall(dest)


def fix_library_res(res):
    """Lets library res link against API 29 with aapt2 10."""
    files = glob.glob(os.path.join(res, '**', '*.xml'), recursive=True)
    macros = {}
    for f in files:
        text = open(f, encoding='utf-8').read()
        for name, body in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = body.strip()
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        for _ in range(3):
            new = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'@android:color/system_[A-Za-z0-9_]+', '#FF808080', new)
        new = re.sub(r'\s*android:lStar="[^"]*"', '', new)
        new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def read_symbols(path):
    """(type, name) pairs of an R.txt, in order."""
    out = []
    for line in open(path, encoding='utf-8'):
        parts = line.split()
        if len(parts) >= 3:
            out.append((parts[1], parts[2]))
    return out


def read_values(path):
    values = {}
    for line in open(path, encoding='utf-8'):
        m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)', line.strip())
        if m:
            values[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return values


def add_lstar(values):
    """Puts android:lStar back into ColorStateListItem, as androidx.core reads it."""
    key = ('styleable', 'ColorStateListItem')
    if key not in values:
        return
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', values[key][1])]
    children = {n: int(v) for (t, n), (_, v) in values.items()
                if t == 'styleable' and n.startswith('ColorStateListItem_')}
    new_ids = sorted(ids + [LSTAR])
    values[key] = ('int[]', '{ ' + ', '.join('0x%08x' % i for i in new_ids) + ' }')
    for name, index in children.items():
        values[('styleable', name)] = ('int', str(new_ids.index(ids[index])))
    values[('styleable', 'ColorStateListItem_android_lStar')] = ('int', str(new_ids.index(LSTAR)))


def write_r(package, symbols, values, final):
    by_type = {}
    for t, n in symbols:
        if (t, n) in values:
            by_type.setdefault(t, {})[n] = values[(t, n)]
    mod = 'public static final' if final else 'public static'
    lines = [f'package {package};', '', 'public final class R {']
    for t in sorted(by_type):
        lines.append(f'  public static final class {t} {{')
        for n, (kind, v) in by_type[t].items():
            lines.append(f'    {mod} {kind} {n} = {v};')
        lines.append('  }')
    lines.append('}')
    path = os.path.join(T, 'generated-sources', 'r', *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(os.path.join(T, 'generated-sources', 'r'), ignore_errors=True)
    os.makedirs(WORK)
    for aar in glob.glob(os.path.join(T, 'test-aars', '*.aar')):
        unpack_classes(aar, os.path.join(T, 'test-classes'))
    aars = sorted(glob.glob(os.path.join(T, 'aars', '*.aar')))
    base = lambda p: re.sub(r'-[0-9][^-]*\.aar$', '', os.path.basename(p))
    aars.sort(key=lambda p: LAST.index(base(p)) + 1 if base(p) in LAST else 0)
    flats, libraries = [], []
    for aar in aars:
        unpack_classes(aar, os.path.join(T, 'classes'))
        out = os.path.join(WORK, 'aar', base(aar))
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = os.path.join(out, 'R.txt')
        if os.path.exists(rtxt):
            libraries.append((package, read_symbols(rtxt)))
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            fix_library_res(res)
            flat = os.path.join(WORK, base(aar) + '.zip')
            run('aapt2', 'compile', '--dir', res, '-o', flat)
            flats.append(flat)
    app_flat = os.path.join(WORK, 'app.zip')
    run('aapt2', 'compile', '--dir', 'src/main/res', '-o', app_flat)
    cmd = ['aapt2', 'link', '-I', FRAMEWORK, '--manifest', 'src/main/AndroidManifest.xml',
           '--auto-add-overlay', '-o', os.path.join(WORK, 'resources.ap_'),
           '--output-text-symbols', os.path.join(WORK, 'R.txt')]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    for flat in flats + [app_flat]:
        cmd += ['-R', flat]
    run(*cmd)
    values = read_values(os.path.join(WORK, 'R.txt'))
    add_lstar(values)
    symbols = {}
    for package, syms in libraries:
        symbols.setdefault(package, []).extend(syms)
    symbols.pop(APP_PACKAGE, None)
    for package, syms in symbols.items():
        if ('styleable', 'ColorStateListItem') in syms:
            syms.append(('styleable', 'ColorStateListItem_android_lStar'))
        write_r(package, list(dict.fromkeys(syms)), values, False)
    write_r(APP_PACKAGE, list(values), values, True)


if __name__ == '__main__':
    main()

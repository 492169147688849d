#!/usr/bin/env python3
"""Design-time helper: compute the full dependency closure of Android (AAR) libraries
the way Gradle would (highest requested version wins), reading the POMs that Maven
downloads, and print a flat <dependency> list for pom.xml in which every entry has the
right <type> (aar or jar) and a wildcard exclusion, so Maven does no transitive
resolution of its own.  Needed because many Android POMs (material, glide, ...) list
their AAR dependencies without <type>aar</type>, and Maven then looks for a .jar.

usage: aar-closure.py [options] G:A:V [G:A:V ...]
  --pin       force that version (like a Gradle strict constraint)
  --skip      leave that artifact out (e.g. one you provide otherwise)
  --skip-file leave out every artifact listed in F (an earlier output, e.g. the main
              closure when computing the test-only closure)
  --write POM replace the lines between <!-- BEGIN aar-closure --> and <!-- END aar-closure -->
              in POM with the result, and the text of its <aar.closure> property with these
              arguments (instead of printing)
  --classifier G:A:C  use classifier C for that artifact (react-android publishes only
              -release/-debug AARs under a POM with packaging pom)
  --optional G:A  follow that artifact's <optional> dependencies too (react-android 0.73.6,
              0.85.3, 0.86.3 mark all their dependencies optional in the POM; Gradle reads module metadata)
  --align G   give every artifact of group G the highest version selected in G (what
              Gradle module metadata constraints do, e.g. for androidx.lifecycle; POMs lack them)
Runs `mvn dependency:resolve` on generated throwaway POMs to fetch POM files.
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET
from collections import defaultdict

REPO = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"


def pom_path(g, a, v):
    return os.path.join(REPO, g.replace(".", "/"), a, v, f"{a}-{v}.pom")


def fetch_poms(gavs):
    """Download the POMs of gavs with one Maven run."""
    missing = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not missing:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in missing)
    d = tempfile.mkdtemp()
    with open(os.path.join(d, "pom.xml"), "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version>'
                f'<packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
    r = subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"],
                       capture_output=True, text=True)
    if r.returncode != 0:
        # fall back to one at a time so one bad coordinate does not hide the rest
        for g, a, v in missing:
            subprocess.run(["mvn", "-B", "-q", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom",
                            "-Dtransitive=false"], capture_output=True, text=True)


def txt(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


_models = {}
OPTIONAL = set()


def model(g, a, v):
    """Return (packaging, props, deps, depMgmt) with parent inheritance."""
    key = (g, a, v)
    if key in _models:
        return _models[key]
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        fetch_poms([key])
    if not os.path.exists(p):
        _models[key] = None
        return None
    root = ET.parse(p).getroot()
    props, mgmt = {}, {}
    par = root.find(NS + "parent")
    if par is not None:
        pm = model(txt(par, "groupId"), txt(par, "artifactId"), txt(par, "version"))
        if pm:
            props.update(pm[1]); mgmt.update(pm[3])
    props.update({"project.version": v, "version": v, "project.groupId": g, "pom.version": v})
    pe = root.find(NS + "properties")
    if pe is not None:
        for c in pe:
            props[c.tag.replace(NS, "")] = (c.text or "").strip()

    def interp(s):
        for _ in range(5):
            if not s or "${" not in s:
                break
            s = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)
        return s

    dm = root.find(NS + "dependencyManagement")
    if dm is not None:
        for d in dm.iter(NS + "dependency"):
            mgmt[(interp(txt(d, "groupId")), interp(txt(d, "artifactId")))] = interp(txt(d, "version"))
    deps = []
    ds = root.find(NS + "dependencies")
    if ds is not None:
        for d in ds.findall(NS + "dependency"):
            scope = txt(d, "scope") or "compile"
            if scope not in ("compile", "runtime") or (txt(d, "optional") == "true" and (g, a) not in OPTIONAL):
                continue
            dg, da = interp(txt(d, "groupId")), interp(txt(d, "artifactId"))
            dv = interp(txt(d, "version")) or mgmt.get((dg, da))
            deps.append((dg, da, dv, txt(d, "type"), txt(d, "classifier")))
    res = (txt(root, "packaging") or "jar", props, deps, mgmt)
    _models[key] = res
    return res


def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for x in parts:
        out.append((0, int(x), "") if x.isdigit() else (-1, 0, x))  # 1.0.0-alpha < 1.0.0
    return out


def norm(v):
    if v and v.startswith("["):  # [1.2.3] or [1.2.3,2.0)
        return v.strip("[]()").split(",")[0].strip()
    return v


def main(argv):
    pins, skips, tops, aligns = {}, set(), [], set()
    write, args, classifiers = None, [x for x in argv], {}
    global OPTIONAL
    it = iter(argv)
    for x in it:
        if x == "--pin":
            g, a, v = next(it).split(":"); pins[(g, a)] = v
        elif x == "--optional":
            OPTIONAL.add(tuple(next(it).split(":")))
        elif x == "--classifier":
            g, a, c = next(it).split(":"); classifiers[(g, a)] = c
        elif x == "--write":
            write = next(it)
        elif x == "--align":
            aligns.add(next(it))
        elif x == "--skip":
            skips.add(tuple(next(it).split(":")))
        elif x == "--skip-file":  # skip every G:A listed as <dependency> in an earlier output
            for m in re.finditer(r"<dependency><groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId>",
                                 open(next(it)).read()):
                skips.add((m.group(1), m.group(2)))
        else:
            g, a, v = x.split(":"); tops.append((g, a, v))
    sel = {}
    for _ in range(30):
        req = defaultdict(set)
        for g, a, v in tops:
            req[(g, a)].add(v)
        seen, stack = set(), [(g, a) for g, a, _ in tops]
        # prefetch level by level
        while stack:
            level = []
            for ga in stack:
                if ga in seen or ga in skips:
                    continue
                seen.add(ga)
                v = pins.get(ga) or sel.get(ga) if ga in sel and ga[0] in aligns else None
                v = v or pins.get(ga) or max(req[ga], key=vkey)
                level.append((ga[0], ga[1], v))
            fetch_poms(level)
            stack = []
            for g, a, v in level:
                m = model(g, a, v)
                if m is None:
                    print(f"<!-- WARNING: no POM for {g}:{a}:{v} -->", file=sys.stderr)
                    continue
                for dg, da, dv, _, _ in m[2]:
                    if dv is None:
                        print(f"<!-- WARNING: {g}:{a}:{v} -> {dg}:{da} has no version -->", file=sys.stderr)
                        continue
                    req[(dg, da)].add(norm(dv))
                    stack.append((dg, da))
        new = {ga: pins.get(ga) or max(vs, key=vkey) for ga, vs in req.items() if ga in seen}
        for grp in aligns:
            top = max((v for (g, a), v in new.items() if g == grp), key=vkey, default=None)
            for (g, a) in list(new):
                if g == grp and (g, a) not in pins:
                    new[(g, a)] = top
                    req[(g, a)].add(top)
        if new == sel:
            break
        sel = new
    out = []
    for (g, a), v in sorted(sel.items()):
        m = model(g, a, v)
        pk = m[0] if m else "jar"
        typ = "aar" if pk == "aar" or (g, a) in classifiers else "jar"
        if pk == "pom" and (g, a) not in classifiers:
            print(f"<!-- WARNING: {g}:{a}:{v} has packaging pom (no main artifact?) -->", file=sys.stderr)
        why = sorted(req[(g, a)], key=vkey)
        out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
              + (f"<type>{typ}</type>" if typ != "jar" else "")
              + (f"<classifier>{classifiers[(g, a)]}</classifier>" if (g, a) in classifiers else "")
              + f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
              + f"</dependency><!-- requested: {' '.join(why)} -->")
    if not write:
        print("\n".join(out))
        return
    i = args.index("--write"); del args[i:i + 2]
    pom = open(write).read()
    b, e = "<!-- BEGIN aar-closure -->\n", "    <!-- END aar-closure -->"
    pom = pom[:pom.index(b) + len(b)] + "\n".join(out) + "\n" + pom[pom.index(e):]
    pom = re.sub(r"<aar.closure>.*?</aar.closure>", lambda m: "<aar.closure>" + " ".join(args) + "</aar.closure>", pom, flags=re.S)
    open(write, "w").write(pom)
    print(f"wrote {len(out)} dependencies to {write}", file=sys.stderr)


if __name__ == "__main__":
    main(sys.argv[1:])

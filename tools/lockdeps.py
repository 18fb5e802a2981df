#!/usr/bin/env python3
"""Flatten the Android (AAR + jar) dependency closure, Gradle-style, into pom.xml.

Why: Maven cannot use the androidx/gms POMs as they are. They carry exact version
ranges ([1.7.0]) that clash, they often name AAR-only artifacts without
<type>aar</type> (Maven then looks for a .jar that does not exist), Maven's
nearest-wins picks ancient versions where Gradle takes the highest, and Gradle's
module metadata (which aligns e.g. all androidx.lifecycle artifacts) is ignored.

What: resolve "highest requested version wins" by iterating Maven's verbose
dependency tree with every G:A pinned in dependencyManagement until nothing moves,
read each winner's <packaging> to pick its real type (aar/jar; pom-only skipped),
and write one flat <dependency> per artifact, each with exclusions *:*, between
the BEGIN/END android-deps markers in pom.xml. Needs network only when run.

Run it when tools/android-deps.txt changes:   python3 tools/lockdeps.py
Spec lines:  [test] G:A:V  a request (the highest request of a G:A wins)
             pin G:A:V     force exactly that version
             exclude G:A   leave that artifact out of the block (a stand-in replaces it)
             align GROUP[:ARTIFACT-PREFIX]  give every artifact of GROUP (whose artifactId
                           starts with the prefix) the highest version among them, when that
                           version of it is served (else it keeps its own)
"""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SPEC = os.path.join(ROOT, "tools", "android-deps.txt")
POM = os.path.join(ROOT, "pom.xml")
REPO = os.environ.get("M2_REPO") or os.path.expanduser("~/.m2/repository")
DEP_PLUGIN = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1"

def vkey(v):
    out = []
    for p in re.split(r"[.\-]", v):
        m = re.match(r"(alpha|beta|rc)(\d*)$", p.lower())
        if p.isdigit(): out.append((3, int(p)))
        elif m: out.append((1, {"alpha": 0, "beta": 1, "rc": 2}[m.group(1)] * 1000 + int(m.group(2) or 0)))
        else: out.append((2, 0))
    return out + [(2, 0)]          # 1.0 > 1.0-rc01, 1.0.1 > 1.0

tops, pins, aligns, excludes = [], {}, [], set()
for line in open(SPEC):
    w = line.split("#")[0].split()
    if not w: continue
    if w[0] == "pin": g, a, v = w[1].split(":"); pins[(g, a)] = v
    elif w[0] == "align": aligns.append(w[1])
    elif w[0] == "exclude": excludes.add(tuple(w[1].split(":")))
    else: g, a, v = w[-1].split(":")[:3]; tops.append((g, a, v, "test" if w[0] == "test" else "compile"))

requests = {}   # (g,a) -> set of requested versions
missing = set() # (g,a,v) whose POM is not served
def chosen(k):
    if k in pins: return pins[k]
    ok = [v for v in requests[k] if (k[0], k[1], v) not in missing]
    return max(ok, key=vkey) if ok else max(requests[k], key=vkey)
def dep(g, a, v, t, extra=""):
    return (f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
            f"{'<type>'+t+'</type>' if t != 'jar' else ''}{extra}</dependency>")
def write_work_pom(path):
    dm = "".join(dep(g, a, chosen((g, a)), t) for (g, a) in sorted(set(requests) | set(pins)) for t in ("jar", "aar"))
    ds = "".join(dep(g, a, chosen((g, a)), "aar", f"<scope>{s}</scope>") for g, a, v, s in tops)
    open(path, "w").write(f"""<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>lock</groupId><artifactId>lock</artifactId><version>1</version>
<dependencyManagement><dependencies>{dm}</dependencies></dependencyManagement>
<dependencies>{ds}</dependencies></project>""")

NODE = re.compile(r"([\w.\-]+):([\w.\-]+):(\w+):(?:([\w.\-]+):)?([\w.\-]+):(compile|runtime|test|provided|system)")
work = os.path.join(ROOT, "target", "lockdeps"); os.makedirs(work, exist_ok=True)
wpom, wtree = os.path.join(work, "pom.xml"), os.path.join(work, "tree.txt")
for (g, a, v, s) in tops: requests.setdefault((g, a), set()).add(v)
for it in range(100):
    before = {k: chosen(k) for k in requests}
    write_work_pom(wpom)
    r = subprocess.run(["mvn", "-B", "-f", wpom, f"{DEP_PLUGIN}:tree", "-Dverbose", f"-DoutputFile={wtree}"],
                       capture_output=True, text=True)
    for g, a, t, v in re.findall(r"The POM for ([\w.\-]+):([\w.\-]+):(\w+):([\w.\-]+) is missing", r.stdout):
        missing.add((g, a, v))
    if r.returncode != 0:
        m = re.search(r"Could not resolve version conflict among \[(.*?)\] ->", r.stdout)
        if not m: sys.exit(r.stdout[-4000:])
        for ch in re.split(r", (?=[\w.\-]+:[\w.\-]+:\w+:)", m.group(1)):
            g, a, t, v = ch.split(" -> ")[-1].split(":", 3)
            requests.setdefault((g, a), set()).add(v.strip("[]").split(",")[0])
    else:
        winners = {}
        for line in open(wtree).read().splitlines()[1:]:
            m = NODE.search(line)
            if not m: continue
            g, a, t, c, v, s = m.groups()
            rq = requests.setdefault((g, a), set())
            rq.add(v); rq.update(re.findall(r"version managed from \[?([\w.\-]+)", line[m.end():]))
            if not line.lstrip("|+\\- ").startswith("("):        # not omitted: a winner
                winners[(g, a)] = "compile" if "compile" in (winners.get((g, a)), s) or s == "runtime" else s
    for al in aligns:
        grp, _, prefix = al.partition(":")
        members = [k for k in requests if k[0] == grp and k[1].startswith(prefix)]
        top = max((chosen(k) for k in members), key=vkey, default=None)
        for k in members:
            if (k[0], k[1], top) not in missing: requests[k].add(top)
    after = {k: chosen(k) for k in requests}
    changed = after != before or r.returncode != 0
    print(f"pass {it}: {len(requests)} artifacts, changed={changed}", flush=True)
    if not changed: break
else: sys.exit("no fixpoint")

lines = []
for (g, a), scope in sorted(winners.items()):
    v = chosen((g, a))
    if (g, a) in excludes: continue
    if (g, a, v) in missing: sys.exit(f"not served: {g}:{a}:{v}")
    pk = re.search(r"<packaging>\s*(\w+)\s*</packaging>",
                   open(os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")).read())
    t = pk.group(1) if pk else "jar"
    if t == "pom": continue
    lines.append("    " + dep(g, a, v, "aar" if t == "aar" else "jar", ("<scope>test</scope>" if scope == "test" else "")
                 + "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"))
pom = open(POM).read()
i = pom.index("\n", pom.index("<!-- BEGIN android-deps")) + 1
j = pom.index("<!-- END android-deps -->")
open(POM, "w").write(pom[:i] + "\n".join(lines) + "\n    " + pom[j:])
print(f"wrote {len(lines)} dependencies into pom.xml" + (f"; not served, skipped: {sorted(missing)}" if missing else ""))

// Resolves the AARs named in the POM (android.deps, android.testDeps) with Maven's resolver,
// unpacks their classes into target/(test-)classes, runs aapt v1 and writes Robolectric's config.
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def out = new File(project.build.directory)
def base = project.basedir
def appPackage = 'com.obnomex.gameingo'
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'

def maven = project.artifacts.findAll { it.type != 'aar' }.collectEntries { ["$it.groupId:$it.artifactId".toString(), it.scope] }
def gavs = { String s -> (s ?: '').trim().split(/\s+/).findAll().collect { it.split(':') as List } }
def mainRoots = gavs(project.properties['android.deps'])
def testRoots = gavs(project.properties['android.testDeps'])
project.artifacts.findAll { it.type == 'aar' }.each {
  (it.scope == 'test' ? testRoots : mainRoots) << [it.groupId, it.artifactId, it.baseVersion]
}

// Gradle-like resolution: highest requested version wins, POM dependencyManagement acts as constraints.
def best = [:]
def changed = false
def bump = { String ga, String v ->
  v = v.replaceAll(/[\[\]()]/, '').split(',')[0].trim()
  if (v && (!best[ga] || new ComparableVersion(v) > new ComparableVersion(best[ga]))) { best[ga] = v; changed = true }
}
// Left to Maven: what its own <dependencies> put on the main class path (test-only ones are skipped for tests alone, below).
def skip = { String ga -> maven[ga] in ['compile', 'provided', 'runtime', 'system'] || ga.startsWith('org.jetbrains.kotlin:') }
def descriptors = [:]
def describe = { String ga ->
  descriptors.computeIfAbsent("$ga:${best[ga]}".toString()) {
    def (g, a) = ga.split(':')
    def r = system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', best[ga]), repos, null))
    def key = { "$it.artifact.groupId:$it.artifact.artifactId".toString() }
    def deps = r.dependencies.findAll { it.scope in ['compile', 'runtime', ''] && !it.optional && !skip(key(it)) }
    [deps: deps.collect { [key(it), it.artifact.version] },
     managed: r.managedDependencies.collect { [key(it), it.artifact.version] },
     kmpRoot: deps.any { key(it) in ["$g:$a-android".toString(), "$g:$a-jvm".toString()] }]
  }
}
def walk = { roots ->
  def seen = new LinkedHashSet()
  def queue = new ArrayDeque(roots.collect { "${it[0]}:${it[1]}".toString() })
  while (queue) {
    def ga = queue.poll()
    if (!seen.add(ga)) continue
    def d = describe(ga)
    d.managed.each { bump(it[0], it[1]) }
    d.deps.each { bump(it[0], it[1]); queue << it[0] }
  }
  seen
}
(mainRoots + testRoots).each { bump("${it[0]}:${it[1]}".toString(), it[2]) }
def all
while (true) { changed = false; all = walk(mainRoots + testRoots); if (!changed) break }
def mainSet = walk(mainRoots)

def requests = all.findAll { !skip(it) && !describe(it).kmpRoot && (it in mainSet || !maven[it]) }.collect { ga ->
  def (g, a) = ga.split(':')
  def pom = system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, 'pom', best[ga]), repos, null)).artifact.file
  def packaging = (pom.text =~ /<packaging>\s*(\w+)\s*<\/packaging>/).with { it.find() ? it.group(1) : 'jar' }
  packaging == 'pom' ? null : new ArtifactRequest(new DefaultArtifact(g, a, packaging == 'aar' ? 'aar' : 'jar', best[ga]), repos, null)
}.findAll()
def files = system.resolveArtifacts(rs, requests)*.artifact

def copyJar = { InputStream ins, File dest ->
  def zin = new ZipInputStream(ins)
  for (def e = zin.nextEntry; e != null; e = zin.nextEntry) {
    if (e.directory || e.name.endsWith('module-info.class') || e.name.startsWith('META-INF/versions/')
        || e.name.matches(/META-INF\/[^\/]+\.(MF|SF|RSA|DSA)/)) continue
    def f = new File(dest, e.name); f.parentFile.mkdirs()
    Files.copy(zin, f.toPath(), StandardCopyOption.REPLACE_EXISTING)
  }
}
def aars = []
files.each { art ->
  def classes = new File(mainSet.contains("$art.groupId:$art.artifactId".toString()) ? project.build.outputDirectory : project.build.testOutputDirectory)
  def dir = new File(out, "aar/$art.groupId-$art.artifactId-$art.version")
  if (art.extension == 'aar') aars << dir
  if (new File(dir, '.done').exists()) return
  dir.mkdirs()
  if (art.extension == 'jar') { art.file.withInputStream { copyJar(it, classes) } }
  else new ZipFile(art.file).withCloseable { z ->
    z.entries().each { e ->
      if (e.directory) return
      if (e.name == 'classes.jar' || e.name ==~ /libs\/[^\/]+\.jar/) z.getInputStream(e).withCloseable { copyJar(it, classes) }
      else if (e.name == 'AndroidManifest.xml' || e.name.startsWith('res/')) {
        def f = new File(dir, e.name); f.parentFile.mkdirs()
        z.getInputStream(e).withCloseable { Files.copy(it, f.toPath()) }
        // aapt v1 and API 29 framework resources: <id> tag and android:lStar are unknown to them
        if (e.name ==~ /res\/[^\/]+\/[^\/]+\.xml/) f.text = f.text
            .replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            .replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '')
      }
    }
  }
  new File(dir, '.done').text = ''
}

def manifestPackage = { File m -> (m.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } }
def packages = aars.collect { manifestPackage(new File(it, 'AndroidManifest.xml')) }.findAll { it && it != appPackage }.unique()
def gen = new File(out, 'generated-sources/r')
gen.deleteDir(); gen.mkdirs()
def manifest = new File(base, 'src/main/AndroidManifest.xml')
// Libraries' activities (e.g. ui-test-manifest's ComponentActivity) go into the manifest that Robolectric reads.
def activities = aars.collect { new File(it, 'AndroidManifest.xml').text.findAll(/(?s)<activity\b[^>]*?(?:\/>|[^\/]>.*?<\/activity>)/) }.flatten()
def merged = new File(out, 'merged/AndroidManifest.xml'); merged.parentFile.mkdirs()
merged.text = manifest.text.replace('</application>', activities.join('\n') + '\n</application>')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', merged.path, '-I', frameworkRes,
           '-F', new File(out, 'resources.ap_').path, '-J', gen.path, '-S', new File(base, 'src/main/res').path]
aars.each { if (new File(it, 'res').isDirectory()) cmd += ['-S', new File(it, 'res').path] }
if (new File(base, 'src/main/assets').isDirectory()) cmd += ['-A', new File(base, 'src/main/assets').path]
cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuilder(); proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

// The app's R.java is hand-written: check aapt gives the same ids, then drop aapt's copy.
def ids = { String text, String pattern ->
  def m = [:]; def cls = null
  text.eachLine { l ->
    def c = l =~ /class (\w+)/; if (c.find()) cls = c.group(1)
    def f = l =~ pattern; if (f.find()) m["$cls.${f.group(1)}"] = Long.decode(f.group(2))
  }
  m
}
def genR = new File(gen, appPackage.replace('.', '/') + '/R.java')
def aaptIds = ids(genR.text, /int (\w+)\s*=\s*(0x[0-9a-fA-F]+);/)
ids(new File(base, 'src/main/java/' + appPackage.replace('.', '/') + '/R.java').text, /int (\w+)\s*=\s*(\d+);/).each { k, v ->
  if (aaptIds[k] != v) throw new IllegalStateException("R.java: $k is $v but aapt gives ${aaptIds[k]}: pin it in res/values/public.xml")
}
genR.delete()
project.addCompileSourceRoot(gen.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$merged.absolutePath\nandroid_resource_apk=${new File(out, 'resources.ap_').absolutePath}\nandroid_custom_package=$appPackage\n"

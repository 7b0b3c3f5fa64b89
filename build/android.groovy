// build/android.groovy -- run by gmavenplus-plugin in the `initialize` phase (see pom.xml).
// Does what the Android Gradle plugin would do for a Robolectric unit-test build, with Maven + Debian's aapt:
//   1. unpack each AAR dependency to target/aar/<groupId>_<artifactId>-<version>/ (classes.jar, libs/, res/, manifest, R.txt)
//   2. make Maven put the AARs' classes on the class paths: the AAR artifact's file becomes its classes.jar and its
//      handler the 'jar' one (kotlinc, javac and surefire all read project.artifacts); libs/*.jar become extra artifacts
//   3. copy the AARs' res/ to target/aar-res/<lib>/ with two textual fixes aapt v1 (Android 10) needs:
//        <id name="x"/>               -> <item type="id" name="x"/>             (aapt2-only shorthand)
//        <attr name="android:lStar"/> -> <attr name="android_lStar" format="float"/>
//           (android:lStar is API 31, unknown to framework-res 29; the renamed local attr keeps the field
//            R.styleable.ColorStateListItem_android_lStar that androidx.core's code reads)
//   4. target/test-manifest/AndroidManifest.xml = the app manifest + the <activity> entries of test-scoped AARs
//      (ui-test-manifest's androidx.activity.ComponentActivity for createComposeRule(), androidx.test's activities);
//      Robolectric takes the activities from the binary manifest inside resources.ap_, so this is what aapt compiles.
//      aapt package: the app's res (values/public.xml pins the ids of the committed R.java) overlaid on all library
//      res -> target/resources.ap_ (Robolectric loads it, see src/test/resources/com/android/tools/test_config.properties)
//      and, with --extra-packages, an R.java for every library package that has resources, in
//      target/generated-sources/aapt (added as a compile source root). aapt's R for the app package itself is
//      compared with the committed R.java (build fails on any id mismatch) and then deleted.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def props = project.properties
def basedir = project.basedir
def target = new File(project.build.directory)
def appPackage = props['app.package']
def frameworkRes = props['framework.res']
def aapt = props['aapt.executable'] ?: 'aapt'

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

// ---- 1 + 2: unpack AARs, rewire the class path -------------------------------------------------------------------
def libs = []   // one map per AAR: dir, manifest package, scope, has res/, has a non-empty R.txt
def extra = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}_${a.artifactId}-${a.baseVersion}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { e -> !e.directory && (e.name in ['classes.jar', 'AndroidManifest.xml', 'R.txt'] ||
                    e.name.startsWith('res/') || (e.name.startsWith('libs/') && e.name.endsWith('.jar'))) }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
        dir.mkdirs()
        stamp.text = a.file.path
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) {
        a.file = classes
        a.artifactHandler = jarHandler
    }
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}__${jar.name - '.jar'}", a.baseVersion, a.scope, 'jar', null, jarHandler)
        x.file = jar
        extra << x
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    def rtxt = new File(dir, 'R.txt')
    def pkg = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    libs << [dir: dir, pkg: pkg, scope: a.scope, hasRes: new File(dir, 'res').list()?.length > 0, hasR: rtxt.exists() && rtxt.length() > 0]
}
project.artifacts.addAll(extra)   // same Set instance that later mojos read
log.info("android: ${libs.size()} AARs on the class path (+${extra.size()} libs/ jars)")

// ---- 3: library res, patched for aapt v1 --------------------------------------------------------------------------
def resRoot = new File(target, 'aar-res')
resRoot.deleteDir()
def resDirs = []
libs.findAll { it.hasRes }.each { lib ->
    def out = new File(resRoot, lib.dir.name)
    new File(lib.dir, 'res').eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def rel = f.path.substring(new File(lib.dir, 'res').path.length() + 1)
        def dest = new File(out, rel)
        dest.parentFile.mkdirs()
        if (rel.startsWith('values') && f.name.endsWith('.xml')) {
            dest.text = f.getText('UTF-8')
                    .replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '<attr name="android_lStar" format="float"/>')
        } else {
            dest.bytes = f.bytes
        }
    }
    resDirs << out
}

// ---- 4a: manifest for aapt/Robolectric ------------------------------------------------------------------------------
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def doc = dbf.newDocumentBuilder().parse(new File(basedir, 'src/main/AndroidManifest.xml'))
def application = doc.getElementsByTagName('application').item(0)
libs.findAll { it.scope == 'test' && new File(it.dir, 'AndroidManifest.xml').exists() }.each { lib ->
    def acts = dbf.newDocumentBuilder().parse(new File(lib.dir, 'AndroidManifest.xml')).getElementsByTagName('activity')
    for (int i = 0; i < acts.length; i++) {
        def act = doc.importNode(acts.item(i), true)
        def name = act.getAttributeNS('http://schemas.android.com/apk/res/android', 'name')
        if (name.startsWith('.')) act.setAttributeNS('http://schemas.android.com/apk/res/android', 'android:name', lib.pkg + name)
        application.appendChild(act)
    }
}
def testManifest = new File(target, 'test-manifest/AndroidManifest.xml')
testManifest.parentFile.mkdirs()
javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
        new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(testManifest))

// ---- 4b: aapt -----------------------------------------------------------------------------------------------------
def genDir = new File(target, 'generated-sources/aapt')
genDir.deleteDir()
genDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def packages = libs.findAll { it.hasR && it.pkg && it.pkg != appPackage }*.pkg.unique()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay',
           '-M', testManifest.path,
           '-I', frameworkRes,
           '-S', new File(basedir, 'src/main/res').path] +
          resDirs.collectMany { ['-S', it.path] } +
          ['-J', genDir.path, '-F', apk.path, '--extra-packages', packages.join(':')]
def assets = new File(basedir, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
log.debug(cmd.join(' '))
def proc = cmd.execute()
def errText = new StringBuffer()
proc.consumeProcessOutput(System.out, errText)
if (proc.waitFor() != 0) {
    throw new org.apache.maven.plugin.MojoExecutionException("aapt failed:\n${errText}")
}
if (errText) log.warn(errText.toString())

// the committed R.java is the app's R: check its ids against the table aapt just built, then drop aapt's copy
def pkgPath = appPackage.replace('.', '/')
def generated = new File(genDir, "${pkgPath}/R.java")
def committed = new File(basedir, "src/main/java/${pkgPath}/R.java")
def ids = { String src ->
    def m = [:]
    def cls = null
    src.eachLine { line ->
        def c = line =~ /class\s+(\w+)\s*\{/
        if (c.find() && c.group(1) != 'R') cls = c.group(1)
        def f = line =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;/
        if (f.find() && cls) m["${cls}.${f.group(1)}"] = Long.decode(f.group(2))
    }
    m
}
if (committed.exists()) {
    def want = ids(committed.text)
    def have = ids(generated.text)
    // R.java also names resources that no job uses and that don't ship: only shipped ones are compared
    def bad = want.findAll { k, v -> have[k] != null && have[k] != v }.collect { k, v ->
        "${k}: R.java 0x${Long.toHexString(v)} vs table 0x${Long.toHexString(have[k])}" }
    if (bad) throw new org.apache.maven.plugin.MojoExecutionException(
            "committed R.java disagrees with the resource table (fix res/values/public.xml):\n  " + bad.join('\n  '))
    log.info("android: committed R.java matches the resource table (${want.count { k, v -> have[k] != null }} shipped ids)")
}
generated.delete()
project.addCompileSourceRoot(genDir.path)
log.info("android: ${apk.name} (${apk.length()} bytes) from ${resDirs.size()} library res dirs; R for ${packages.size()} library packages")


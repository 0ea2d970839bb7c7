package letv.plugin.framework.testing;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds widget apks with Debian's aapt from the manifests under the test resources' widgets/.
 */
public final class WidgetApks {

    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private WidgetApks() {
    }

    /**
     * @param widget      the folder under widgets/ holding AndroidManifest.xml and maybe res/
     * @param packageName the widget id the apk gets
     */
    public static File build(String widget, String packageName, int versionCode, File out) throws Exception {
        // A missing folder gives null here and fails at toURI; the resources must lie on the file
        // system, not in a jar.
        URL source = WidgetApks.class.getResource("/widgets/" + widget);
        File dir = new File(source.toURI());
        out.getParentFile().mkdirs();
        // The apk gets packageName whatever its manifest says; version code 3 gives version name
        // "1.0.3".
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f",
                "-M", new File(dir, "AndroidManifest.xml").getPath(), "-I", FRAMEWORK_RES,
                "-F", out.getPath(), "--version-code", String.valueOf(versionCode),
                "--version-name", "1.0." + versionCode, "--rename-manifest-package", packageName));
        // res/ is optional.
        if (new File(dir, "res").isDirectory()) {
            command.add("-S");
            command.add(new File(dir, "res").getPath());
        }
        // stderr is merged into stdout, and reading it before waitFor keeps aapt from blocking on
        // a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + output);
        }
        return out;
    }
}

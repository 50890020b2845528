package au.com.dalvetra.wiki.offline;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test in the offline full flavour for Dutch, as that app is installed: its own manifest
 * and package name, and its resources (src/offlineFullNl).
 */
public class OfflineFullRunner extends RobolectricTestRunner {
    public static final String PACKAGE = "au.com.dalvetra.wiki.offline.full.nl";

    public OfflineFullRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(flavour() + "/test_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    /** The folder of the flavour's test_config.properties. */
    protected String flavour() {
        return "offlineFullNl";
    }

    /** Runs a test in the offline full app for Spanish, which the build makes for tests (see the pom). */
    public static class Spanish extends OfflineFullRunner {
        public static final String PACKAGE = "au.com.dalvetra.wiki.offline.full.es";

        public Spanish(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected String flavour() {
            return "offlineFullEs";
        }
    }
}

package com.telnevex.iorder;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.ManifestFactory;

/**
 * Runs a test in one of the build's variants, the same code and R under another package name
 * (src/variants/PACKAGE.properties, built by tools/aapt.sh into target/variants/PACKAGE/):
 * annotate the test class with {@code @RunWith(VariantTestRunner.class)} and
 * {@code @VariantTestRunner.Variant("com.telnevex.cpff")}. Without it, it is the phone app.
 */
public class VariantTestRunner extends RobolectricTestRunner {

    /** The package name of the variant that the test class runs in. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Variant {
        String value();
    }

    public VariantTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected ManifestFactory getManifestFactory(Config config) {
        Variant variant = getTestClass().getJavaClass().getAnnotation(Variant.class);
        Properties base = getBuildSystemApiProperties();
        if (variant == null || base == null) {
            return super.getManifestFactory(config);
        }
        String pkg = variant.value();
        File dir = new File(new File(base.getProperty("android_resource_apk")).getParentFile(), "variants/" + pkg);
        if (!new File(dir, "resources.ap_").isFile()) {
            throw new IllegalStateException("no variant " + pkg + " in " + dir + " (src/variants/" + pkg
                    + ".properties, then mvn generate-sources)");
        }
        Properties props = new Properties();
        props.putAll(base);
        props.setProperty("android_merged_manifest", new File(dir, "AndroidManifest.xml").getPath());
        props.setProperty("android_resource_apk", new File(dir, "resources.ap_").getPath());
        return new DefaultManifestFactory(props);
    }
}

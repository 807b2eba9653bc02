package quatezo.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// A plain JUnit test: the wrapper is tried on a JDK type.
public class PlatformApiWrappersTest {
    @Test
    public void wrapperReachesItsPlatformMethod() {
        ClassValue<String> names = new ClassValue<String>() {
            @Override
            protected String computeValue(Class<?> type) {
                return type.getSimpleName();
            }
        };
        assertEquals("Integer", PlatformApiWrappers.getClassValue(names, Integer.class));
    }
}
